package com.motorola.blur.adminfeed;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Html tag handler that adds support for body background colors, buttons,
 * lists and horizontal rules.
 */
public class HtmlUtil extends DefaultHandler implements Html.TagHandler {
    /**
     * Per-tag queues kept in document order, keyed "body" and "button". Button entries are created
     * in the first pass and get their attributes during the re-parse.
     */
    Map<String, Queue<Tag>> mTags = new HashMap<String, Queue<Tag>>();

    /**
     * The reader Html.fromHtml used, captured on the first body or button callback. While it stays
     * null, the second parse is skipped.
     */
    XMLReader mReader = null;

    private static HashMap<String, Integer> COLORS = buildColorMap();

    /**
     * Number for the next ordered list item. 0 means the parser is not inside an ol, so li gets a
     * bullet instead.
     */
    int indexOfOrderedList = 0;

    /**
     * One white drawable per hr, in document order. Stays null until the first hr is seen.
     */
    Queue<Drawable> mLines = null;

    /**
     * Parse HTML markup and call the appropriate tag handlers.
     * <p>
     * Processes the HTML in a two phase process. First, delegates to
     * Html.fromHtml(String, ImageGetter, TagHandler) to do the majority of the
     * parsing. Next, re-parses the source to collect the attributes of the
     * handled tags and applies them to the resulting Spanned string.
     * </p>
     * Returns a Spannable String with spans attached and using newlines (\n)
     * for line breaks. List items are prefixed with a number (OL) or a bullet.
     * 
     * @param source A string containing HTML tags
     * @param imgGetter an ImageGetter object
     * @return a Spanned representing the HTML markup applied to the input
     *         text
     */
    public Spanned fromHtml(String source, Html.ImageGetter imgGetter) {

        // The framework calls handleTag for body, button, li, ol and hr, which it does not render
        // itself.
        Spanned output = Html.fromHtml(source, imgGetter, this);

        SpannableStringBuilder s;
        // The result is reused when it is already editable, so no copy is made.
        if (output instanceof SpannableStringBuilder) {
            s = (SpannableStringBuilder)output;
        } else {
            s = new SpannableStringBuilder(output);
        }

        return postProcess(source, s);
    }

    public Map<String, Queue<Tag>> getTags() {
        return mTags;
    }

    public Queue<Drawable> getHrLines() {
        return mLines;
    }

    /*
     * (non-Javadoc)
     * @see android.text.Html.TagHandler#handleTag(boolean, java.lang.String,
     * android.text.Editable, org.xml.sax.XMLReader)
     */
    @Override
    public void handleTag( boolean opening, String tag, Editable output, XMLReader xmlReader) {

        // Tag names match case-insensitively. Any other tag is left to the framework.
        if (tag.equalsIgnoreCase("body")) {
            handleBody(opening, output, xmlReader);
        } else if (tag.equalsIgnoreCase("button")) {
            handleButton(opening, output, xmlReader);
        } else if (tag.equalsIgnoreCase("li")) {
            handleList(opening, output);
        } else if (tag.equalsIgnoreCase("ol")) {
            handleOrderedList(opening, output);
        } else if (tag.equalsIgnoreCase("hr")) {
            handleHr(opening, output);
        }
    }

    /**
     * Called while re-parsing the source to obtain the attributes that are
     * missing from the tag handler callbacks.
     * 
     * @param localName (The local name (without prefix), or the empty string if
     *            Namespace processing is not being performed.)
     * @param qName (The qualified name (with prefix), or the empty string if
     *            qualified names are not available)
     * @param attributes The attributes attached to the element. If there are no
     *            attributes, it shall be an empty Attributes object.
     */

    @Override

    public void startElement(String uri, String localName, String qName, Attributes attributes)

    throws SAXException {

        // Second pass. A body Tag is created here for each start tag. Button Tags already exist
        // from handleButton and only receive their attributes.
        if (localName.equalsIgnoreCase("body")) {

            Queue<Tag> tags = mTags.get("body");

            if (tags == null) {

                tags = new LinkedList<Tag>();

                mTags.put("body", tags);

            }

            Tag tag = new Tag();

            tag.mAttrs = attributes;

            tags.offer(tag);

        } else if (localName.equalsIgnoreCase("button")) {

            Queue<Tag> tags = mTags.get("button");

            if (tags != null) {

                // Rotating the queue hands out attributes in order. With [A, B], the first start
                // tag sets A and leaves [B, A]; the second sets B and restores [A, B].
                Tag tag = tags.poll();

                if (tag != null) {

                    tag.mAttrs = attributes;

                    tags.offer(tag);

                }

            }

        }

    }

    /**
     * The original markup is re-parsed with the same reader because handleTag receives no
     * attributes. Parse failures surface as RuntimeException. Only body Tags are applied to the
     * text; button Tags stay in mTags for getTags.
     */
    private Spanned postProcess(String html, Editable output) {

        if (mReader != null) {

            mReader.setContentHandler(this);

            try {

                mReader.parse(new InputSource(new StringReader(html)));

            } catch (Exception e) {

                throw new RuntimeException(e);

            }

            for (String key : mTags.keySet()) {

                if (key.equals("body"))

                {

                    postProcessBody(output, mTags.get(key));

                }

            }

        }

        return output;

    }

    /**
     * Handler "body" tag of HTML.
     */
    private void handleBody( boolean opening, Editable output, XMLReader xmlReader) {

        // Zero-length marks are used because the body text does not exist yet at the opening tag.
        // The closing tag replaces the mark with one whose mEndPosition is the current length, so
        // the span's start and end are kept together.
        mReader = xmlReader;

        int len = output.length();

        if (opening) {

            output.setSpan(new BgColor(len), len, len, Spannable.SPAN_MARK_MARK);

        } else {

            // Record end position for this span.

            Object obj = getLast(output, BgColor.class);

            int where = output.getSpanStart(obj);

            output.removeSpan(obj);

            output.setSpan(new BgColor(len), where, where, Spannable.SPAN_MARK_MARK);

        }

    }

    /**
     * Handler "button" tag of HTML.
     */
    private void handleButton( boolean opening, Editable output, XMLReader xmlReader) {

        // Same reader capture as handleBody; either tag enables the second pass.
        mReader = xmlReader;

        int len = output.length();

        if (opening) {

            output.setSpan(new Button(), len, len, Spannable.SPAN_MARK_MARK);

        } else {

            // Move the button text out of the output into a tag.

            Object obj = getLast(output, Button.class);

            int where = output.getSpanStart(obj);

            output.removeSpan(obj);

            // The label between the opening mark and here is cut from the output and kept only as
            // the Tag value, so button text never appears in the returned string.
            char[] content = new char[len - where];

            output.getChars(where, len, content, 0);

            output.delete(where, len);

            Queue<Tag> tags = mTags.get("button");

            if (tags == null) {

                tags = new LinkedList<Tag>();

                mTags.put("button", tags);

            }

            Tag tag = new Tag();

            tag.mValue = new String(content);

            tags.offer(tag);

        }

    }

    /**
     * Each body mark is paired with the next queued body Tag, in order. The mark is replaced by a
     * background span running from the mark to its recorded end.
     */
    private static void postProcessBody( Spannable output, Queue<Tag> qTags) {

        Object[] objs = output.getSpans(0, output.length(), BgColor.class);

        for (int i = 0; i < objs.length; i++)

        {

            int start = output.getSpanStart(objs[i]);

            output.removeSpan(objs[i]);

            Tag tag = qTags.poll();

            Attributes attrs = tag.mAttrs;

            if (attrs != null)

            {

                String sColor = attrs.getValue("", "bgcolor");

                int color = getHtmlColor(sColor);

                // -1 means the bgcolor is missing or could not be parsed, and no span is added in
                // that case.
                if (color != -1)

                {

                    BgColor bg = (BgColor)objs[i];

                    // Named and parsed colors carry no alpha, so full opacity is forced: "red"
                    // 0xFF0000 becomes 0xFFFF0000.
                    output.setSpan(new BackgroundColorSpan(0xFF000000 | color), start, bg.mEndPosition,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }

            }

        }

    }

    private void handleList( boolean opening, Editable output) {

        if (opening) {

            // If we're in an ordered list, add a numeral.

            if (indexOfOrderedList > 0) {

                // The counter advances after use, so the third item of an ol is written as "\n\t3.
                // ".
                output.append("\n\t" + indexOfOrderedList + ". ");

                indexOfOrderedList++;

            } else {

                // This line is for bulleted list

                output.append("\n\t" + '\u2022');

            }

        }

    }

    private void handleOrderedList(boolean opening, Editable output) {

        if (opening) {

            // When ordered list encountered, set its index to 1 to enumerate

            // these elements while they are encountered in list

            indexOfOrderedList = 1;

        } else {

            // Unset ordered index when its end is encountered

            indexOfOrderedList = 0;

        }

    }

    private void handleHr(boolean opening, Editable output) {

        if (opening) {

            int where = output.length();

            // This puts the rule on its own line. At the very start of the text no newline is
            // added.
            if (where >= 1 && output.charAt(where - 1) != '\n') {

                output.append("\n");

            }

            where = output.length();

            ColorDrawable hr = new ColorDrawable(Color.WHITE);

            // The ImageSpan draws over this single object replacement character.
            output.append("\uFFFC");

            if (mLines == null) {

                mLines = new LinkedList<Drawable>();

            }

            mLines.offer(hr);

            output.setSpan(new ImageSpan(hr), where, output.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            output.append("\n");

        }

    }

    // Returns -1 when the color is missing or cannot be parsed.
    private static int getHtmlColor(String color) {

        int result = -1;

        if (color != null) {

            // Names match case-insensitively. Anything else goes through convertValueToInt, e.g.
            // "#00FF00" gives 0x00FF00.
            Integer colorValue = COLORS.get(color.toLowerCase());

            if (colorValue != null) {

                result = colorValue.intValue();

            } else {

                try {

                    result = convertValueToInt(color, -1);

                } catch (NumberFormatException | IndexOutOfBoundsException e) {

                    result = -1;

                }

            }

        }

        return result;

    }

    /**
     * Returns null when no span of that kind exists.
     */
    private static Object getLast( Spanned text, Class kind) {

        /*
         * This knows that the last returned object from getSpans() will be the
         * most recently added.
         */

        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {

            return null;

        } else {

            return objs[objs.length - 1];

        }

    }

    /**
     * Build color map Returns a HashMap of color names to colors for use in the
     * tag handler.
     * 
     * @return a HashMap of color names to colors.
     */
    private static HashMap<String, Integer> buildColorMap() {

        // Values are plain 0xRRGGBB and keys are lowercase, since getHtmlColor lowercases before
        // the lookup. Only the spelling "grey" is present.
        HashMap<String, Integer> result = new HashMap<String, Integer>();

        result.put("aqua", 0x00FFFF);

        result.put("black", 0x000000);

        result.put("blue", 0x0000FF);

        result.put("fuchsia", 0xFF00FF);

        result.put("green", 0x008000);

        result.put("grey", 0x808080);

        result.put("lime", 0x00FF00);

        result.put("maroon", 0x800000);

        result.put("navy", 0x000080);

        result.put("olive", 0x808000);

        result.put("purple", 0x800080);

        result.put("red", 0xFF0000);

        result.put("silver", 0xC0C0C0);

        result.put("teal", 0x008080);

        result.put("white", 0xFFFFFF);

        result.put("yellow", 0xFFFF00);

        return result;

    }

    /**
     * Accepts an optional '-', then "0x"/"0X" or "#" for hex, a leading "0" for octal, otherwise
     * decimal. For example, "#FF8000" gives 16744448 and "-010" gives -8. Null returns
     * defaultValue. Other bad input throws NumberFormatException from Integer.parseInt, including
     * hex above 0x7FFFFFFF such as "#FFFFFFFF".
     */
    public static final int convertValueToInt( CharSequence charSeq, int defaultValue) {

        if (null == charSeq)

            return defaultValue;

        String nm = charSeq.toString();

        int sign = 1;

        int index = 0;

        int len = nm.length();

        int base = 10;

        if ('-' == nm.charAt(0))

        {

            sign = -1;

            index++;

        }

        if ('0' == nm.charAt(index))

        {

            // Quick check for a zero by itself

            if (index == (len - 1))

                return 0;

            char c = nm.charAt(index + 1);

            if ('x' == c || 'X' == c)

            {

                // Skip over the leading characters (0x or 0X)

                index += 2;

                base = 16;

            } else

            {

                // Skip over the leading 0

                index++;

                base = 8;

            }

        } else if ('#' == nm.charAt(index))

        {

            // Skip over the leading character

            index++;

            base = 16;

        }

        return (Integer.parseInt(nm.substring(index), base) * sign);

    }

    /**
     * Body background color marker. Internal use only.
     */
    private static class BgColor {

        /**
         * For an opening mark this is its start offset. For the closing mark it is the end of the
         * body text, used as the span end.
         */
        public int mEndPosition = -1;

        public BgColor(int pos) {

            mEndPosition = pos;

        }

    }

    /**
     * Button marker. Internal use only.
     */
    private static class Button {

    }

    /**
     * Value and attributes collected for a tag.
     */
    public static class Tag

    {

        /**
         * Button label text from the first pass; null for body Tags.
         */
        public String mValue = null;

        /**
         * Null until the re-parse fills it in.
         */
        public Attributes mAttrs = null;

    }

}
