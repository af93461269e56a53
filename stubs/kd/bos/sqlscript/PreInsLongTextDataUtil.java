// Stand-in for the platform: writes a long text as an init-data XML file into the file map it is handed.
package kd.bos.sqlscript;

import kd.bos.workflow.engine.impl.util.MultiLangLongTextData;

public class PreInsLongTextDataUtil {

    public static void buildTextXmlByPkIdAndLocaleId(MultiLangLongTextData data) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<LongTextData table=\"" + attr(data.getStrTableName()) + "\" column=\"" + attr(data.getColName()) + "\">\n"
                + "    <Row pk=\"" + attr(data.getPk()) + "\" id=\"" + attr(data.getId()) + "\" locale=\""
                + attr(data.getUpdatedLang()) + "\">" + cdata(data.getContent()) + "</Row>\n"
                + "</LongTextData>\n";
        data.getLongTextDataFile().put(data.getXmlFileName(), xml);
    }

    private static String attr(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String cdata(String text) {
        return "<![CDATA[" + (text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>")) + "]]>";
    }
}
