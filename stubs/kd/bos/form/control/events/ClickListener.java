// Stand-in for the platform: receives clicks of a control (the event source is the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
