/*
 * Builds, once at class load, an unmodifiable map from each lower-case tag name to the attributes
 * it may carry. The attribute lists are built from three shared strings, each extending the last:
 * COMMON, then ALIGNED with align, then CELL with the table-cell attributes. getWhitelist hands
 * out that single map.
 */
package kd.bos.workflow.message.service.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The HTML tags a message body may hold, each with the comma-separated attributes it may carry.
 * "style" is allowed on every tag by the reader (MessageContentPlugin) and event attributes
 * ("on...") on none, so neither is listed.
 */
public class MessageHtmlTagsWhiteList {

    private static final String COMMON = "class,title,id,dir,lang";
    private static final String ALIGNED = COMMON + ",align";
    /**
     * Example: "td" and "th" allow class, title, id, dir, lang, align, valign, width, height,
     * colspan, rowspan, bgcolor, nowrap, scope and abbr.
     */
    private static final String CELL = ALIGNED + ",valign,width,height,colspan,rowspan,bgcolor,nowrap,scope,abbr";

    private static final Map<String, String> WHITELIST;

    static {
        // Sized for the roughly seventy tags put below.
        Map<String, String> tags = new HashMap<>(64);
        // text
        for (String tag : new String[] {"span", "b", "strong", "i", "em", "u", "s", "strike", "del", "ins", "sub",
                "sup", "small", "big", "code", "kbd", "samp", "var", "cite", "abbr", "mark", "tt", "br", "wbr"}) {
            tags.put(tag, COMMON);
        }
        for (String tag : new String[] {"p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "center", "pre", "address",
                "section", "article", "header", "footer"}) {
            tags.put(tag, ALIGNED);
        }
        // Each tag is put only once, so no later put replaces an earlier list.
        tags.put("hr", ALIGNED + ",width,size,noshade,color");
        tags.put("font", COMMON + ",color,size,face");
        tags.put("blockquote", COMMON + ",cite");
        tags.put("q", COMMON + ",cite");
        // table
        tags.put("table", ALIGNED + ",border,cellpadding,cellspacing,width,height,bgcolor,summary,frame,rules");
        tags.put("caption", ALIGNED);
        tags.put("colgroup", ALIGNED + ",valign,span,width");
        tags.put("col", ALIGNED + ",valign,span,width");
        tags.put("thead", ALIGNED + ",valign");
        tags.put("tbody", ALIGNED + ",valign");
        tags.put("tfoot", ALIGNED + ",valign");
        tags.put("tr", ALIGNED + ",valign,bgcolor,height");
        tags.put("th", CELL);
        tags.put("td", CELL);
        // list
        tags.put("ul", COMMON + ",type");
        tags.put("ol", COMMON + ",type,start,reversed");
        tags.put("li", COMMON + ",type,value");
        tags.put("dl", COMMON);
        tags.put("dt", COMMON);
        tags.put("dd", COMMON);
        // link and image
        tags.put("a", COMMON + ",href,target,name,rel");
        tags.put("img", ALIGNED + ",src,alt,width,height,border,hspace,vspace");
        // Callers cannot change the map; a put on it throws UnsupportedOperationException.
        WHITELIST = Collections.unmodifiableMap(tags);
    }

    private MessageHtmlTagsWhiteList() {
    }

    /**
     * Returns the same instance on every call.
     */
    public static Map<String, String> getWhitelist() {
        return WHITELIST;
    }
}
