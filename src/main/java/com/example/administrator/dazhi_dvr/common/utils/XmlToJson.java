package com.example.administrator.dazhi_dvr.common.utils;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the DVR's XML replies into org.json objects: each element becomes a key of its parent,
 * repeated sibling elements become a JSONArray in document order, a leaf element's text becomes a
 * string ("" when empty). Attributes are not used by the device replies and are dropped.
 * For example
 * &lt;LIST&gt;&lt;ALLFile&gt;&lt;File&gt;&lt;NAME&gt;a.MOV&lt;/NAME&gt;&lt;/File&gt;&lt;/ALLFile&gt;&lt;ALLFile&gt;...&lt;/ALLFile&gt;&lt;/LIST&gt;
 * gives {"LIST":{"ALLFile":[{"File":{"NAME":"a.MOV"}},...]}}.
 */
public class XmlToJson {

    /**
     * Never returns null; XML that cannot be parsed gives an empty JSONObject.
     */
    public static JSONObject convertXml2Json(String xml) {
        JSONObject root = new JSONObject();
        if (xml == null) {
            return root;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // trim() removes whitespace before the first tag.
            parser.setInput(new StringReader(xml.trim()));

            // 每一层未闭合的元素：子元素对象（没有子元素时为 null）和文本
            List<JSONObject> objects = new ArrayList<JSONObject>();
            List<StringBuilder> texts = new ArrayList<StringBuilder>();

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // The entry stays null until a child closes, so a leaf keeps its text rather
                    // than an empty object.
                    objects.add(null);
                    texts.add(new StringBuilder());
                } else if (event == XmlPullParser.TEXT) {
                    // Text outside every element, such as whitespace after the root, is dropped.
                    if (!texts.isEmpty()) {
                        texts.get(texts.size() - 1).append(parser.getText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    int last = objects.size() - 1;
                    JSONObject children = objects.remove(last);
                    // Once an element has children, its own text is discarded in favour of the
                    // children object.
                    String text = texts.remove(last).toString().trim();
                    Object value = children != null ? children : text;

                    // One sibling gives a plain value and two or more give an array, so callers
                    // must handle both shapes (OneVideoListInfo vs VideoListInfo).
                    JSONObject parent;
                    // The outermost element goes straight into the result.
                    if (last == 0) {
                        parent = root;
                    } else {
                        parent = objects.get(last - 1);
                        // The parent's object is created by its first child to close.
                        if (parent == null) {
                            parent = new JSONObject();
                            objects.set(last - 1, parent);
                        }
                    }
                    // accumulate: first value stays plain, a second one turns it into an array
                    parent.accumulate(parser.getName(), value);
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or JSON error drops everything built so far.
            return new JSONObject();
        }
        return root;
    }
}
