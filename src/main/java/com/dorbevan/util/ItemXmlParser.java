/*
 * Builds a list of TagInfo items from an XML stream with a pull parser. Each Raw element starts a
 * new item, its nested Icon, Title, SubTitle, Description, SubRaw and ChildText elements fill it,
 * and the closing Raw tag appends it to the result. Icon text is turned into a drawable resource
 * id by reflection on R.drawable. Any exception stops parsing, is printed, and the items finished
 * so far are returned.
 */
package com.dorbevan.util;

import android.util.Xml;

import com.dorbevan.carrobot.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ItemXmlParser {
    public static List<TagInfo> parse(InputStream instream) {
        // Stays null until START_DOCUMENT is seen, so a failure in setInput returns null rather
        // than an empty list.
        List<TagInfo> infos = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(instream, "UTF-8");
            int eventType = parser.getEventType();
            // Parse state carried across events: item is the Raw element being built, sublist the
            // row opened by the latest SubRaw.
            TagInfo item = null;
            ArrayList<TagInfo.SubBean> sublist = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        infos = new ArrayList<TagInfo>();
                        break;
                    case XmlPullParser.START_TAG:
                        // A Raw with a tag attribute uses the one-argument constructor with that
                        // value; without one the no-argument constructor is used.
                        if ("Raw".equals(parser.getName())) {
                            boolean hasAttr = false;
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("tag")) {
                                    hasAttr = true;
                                    item = new TagInfo(parser.getAttributeValue(i));
                                    break;
                                }
                            }
                            if (!hasAttr)
                                item = new TagInfo();
                        } else if ("Icon".equals(parser.getName())) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() call at the bottom of the loop steps past it.
                            item.setIcon(getDrawableResId(parser.nextText()));
                        } else if ("Title".equals(parser.getName())) {
                            // The color attribute must be read before nextText, because attributes
                            // are only available while the parser sits on the start tag.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("color")) {
                                    // The value is parsed as hex and OR'd with 0xff000000 for full
                                    // alpha, so "3366cc" becomes 0xff3366cc; text that isn't hex,
                                    // or is too large for an int, throws and ends the whole parse.
                                    item.setTitleColor(0xff000000 | Integer.parseInt(parser.getAttributeValue(i), 16));
                                    break;
                                }
                            }
                            item.setTitle(parser.nextText());
                        } else if ("SubTitle".equals(parser.getName())) {
                            item.setSubTitle(parser.nextText());
                        } else if ("Description".equals(parser.getName())) {
                            item.setExtra(parser.nextText());
                        } else if ("SubRaw".equals(parser.getName())) {
                            sublist = new ArrayList<TagInfo.SubBean>();
                            // The empty row is handed to the item as soon as SubRaw opens; the
                            // ChildText elements that follow are appended to this same list.
                            item.addSubRaw(sublist);
                        } else if ("ChildText".equals(parser.getName())) {
                            boolean alignRight = false;
                            String changable = null;
                            // No break here, so both align and changeble are picked up in one pass
                            // over the attributes.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("align") && "right".equals(parser.getAttributeValue(i))) {
                                    alignRight = true;
                                }
                                if (parser.getAttributeName(i).equals("changeble")) {
                                    changable = parser.getAttributeValue(i);
                                }
                            }
                            sublist.add(new TagInfo.SubBean(parser.nextText(), alignRight, changable));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("Raw".equals(parser.getName())) {
                            // The closing Raw tag appends the finished item; item is cleared ready
                            // for the next Raw.
                            infos.add(item);
                            item = null;
                        } else if ("SubRaw".equals(parser.getName())) {
                            sublist = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Reads the public static int field named fileName in R.drawable; returns 0 after printing the
     * stack trace if there is no such field or it can't be read.
     */
    public static int getDrawableResId(String fileName) {
        int resId = 0;
        try {
            Field field = R.drawable.class.getField(fileName);
            field.setAccessible(true);
            try {
                resId = field.getInt(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return resId;
    }
}
