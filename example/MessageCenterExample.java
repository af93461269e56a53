/*
 * Runs the message centre once outside the platform. It sets a request context for a user and,
 * through MessageCenterServiceImpl, stores a message addressed to that user. It then lists the
 * user's messages before and after marking the message read. Last, it builds a form view with the
 * controls MessageContentPlugin is given and lets the plugin fill the Html control. Each step uses
 * what the step before left: the context set first, and the id that the stored message carries.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.formplugin.MessageContentPlugin;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/**
 * The start: plays the platform's part once. It sets the request context for a user, stores a message for that
 * user, lists it, marks it read and opens it in the message content form, printing each result.
 */
public class MessageCenterExample {

    public static void main(String[] args) {
        RequestContext context = new RequestContext();
        context.setUserId("100001");
        context.setUserName("Alice");
        context.setAccountId("example");
        // Installed first, so every later service and form call runs with this context set.
        RequestContext.set(context);

        MessageCenterServiceImpl service = new MessageCenterServiceImpl();
        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle("Quarterly report");
        message.setContent("The quarterly report is ready.\nPlease review it by Friday.");
        message.setTag("report");
        message.setSenderId(100002L);
        message.setEntityNumber("wf_msg_example");
        // The only receiver is 100001, the same user whose context was set above and who lists the
        // messages below.
        message.setUserIds(new ArrayList<>(Arrays.asList(100001L)));
        service.saveMessage(message);
        System.out.println("stored message " + message.getId());

        List<Map<String, Object>> listed = service.getMessageByFilter("100001", null, null, null, false, 10);
        System.out.println("listed: " + listed);

        // Marks the message read for user 100001 only; the second listing is printed next to the
        // first so the change can be compared.
        service.setMsgReadState(message.getId(), Arrays.asList(100001L));
        System.out.println("after read: " + service.getMessageByFilter("100001", null, null, null, false, 10));

        FormShowParameter parameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        // The content form receives the message id as a string custom parameter under the key
        // pkId.
        customParams.put("pkId", String.valueOf(message.getId()));
        parameter.setCustomParams(customParams);
        FormView view = new FormView(parameter);
        // The plugin is given controls with the keys "content" and "contenturl"; html is kept so
        // its content can be read after afterCreateNewData.
        Html html = new Html("content");
        view.addControl(html);
        view.addControl(new Button("contenturl"));
        MessageContentPlugin plugin = new MessageContentPlugin();
        plugin.setView(view);
        // registerListener is called before afterCreateNewData.
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        System.out.println("content form shows: " + html.getContent());
    }
}
