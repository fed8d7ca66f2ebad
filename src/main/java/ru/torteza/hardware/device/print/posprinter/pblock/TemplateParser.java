/*
 * Turns a receipt template into an ordered list of print blocks: plain text, images from
 * self-closing img tags and barcodes from self-closing barcode tags. The template is first split
 * on the tags to get the text between them. The same tag pattern is then matched again, and after
 * each tag the next text segment is appended, so text and tags keep their document order.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TemplateParser {

    private static Logger log = Logger.getLogger("print");

    public static List<PrintBlock> parce(String template) {
        List<PrintBlock> result = new LinkedList<PrintBlock>();
        try {
            // split drops trailing empty strings, so a template ending in a tag yields one segment
            // fewer. For example, A<img src="x.png"/>B splits into [A, B] and gives blocks Text A,
            // Image x.png, Text B, while A<img src="x.png"/> splits into just [A].
            String[] res = template.split("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)");
            result.add(new TextPrintBlock(res[0]));
            int i = 0;
            Matcher m = Pattern.compile("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)").matcher(template);
            while (m.find()) {
                if (m.group(1) != null) {
                    String img = m.group(1);
                    Matcher mscr = Pattern.compile("src=\"([^\"]+)\"").matcher(img);
                    if (mscr.find()) {
                        String src = mscr.group(1);
                        // An img tag without a non-empty src adds no image block, but the text
                        // after it is still appended below.
                        if (!src.isEmpty()) {
                            Matcher msize = Pattern.compile("size=\"([^\"]+)\"").matcher(img);
                            int size = ImagePrintBlock.SIZE_NORMAL;
                            if (msize.find()) {
                                String sizeStr = msize.group(1);
                                if ("double".equalsIgnoreCase(sizeStr)) {
                                    size = ImagePrintBlock.SIZE_DOUBLE;
                                } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                                    size = ImagePrintBlock.SIZE_DOUBLE_WIDTH;
                                } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                                    size = ImagePrintBlock.SIZE_DOUBLE_HEIGHT;
                                }
                            }
                            result.add(new ImagePrintBlock(src, size));
                        }
                    }

                    // Keeps ++i inside the shorter split array when the template ends with a tag.
                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }
                } else {
                    String barcode = m.group(2);

                    Matcher msize = Pattern.compile("size=\"([^\"]+)\"").matcher(barcode);
                    int size = BarcodePrintBlock.SIZE_NORMAL;
                    if (msize.find()) {
                        String sizeStr = msize.group(1);
                        if ("double".equalsIgnoreCase(sizeStr)) {
                            size = BarcodePrintBlock.SIZE_DOUBLE;
                        } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                            size = BarcodePrintBlock.SIZE_DOUBLE_WIDTH;
                        } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                            size = BarcodePrintBlock.SIZE_DOUBLE_HEIGHT;
                        }
                    }
                    Matcher mvalue = Pattern.compile("value=\"([^\"]+)\"").matcher(barcode);
                    if (mvalue.find()) {
                        String value = mvalue.group(1);
                        // A barcode needs both value and type attributes, otherwise it is skipped.
                        // A type other than pdf417 (in any case) or the ITF constant becomes a QR
                        // code.
                        Matcher mtype = Pattern.compile("type=\"([^\"]+)\"").matcher(barcode);
                        if (mtype.find()) {
                            String typesrc = mtype.group(1);
                            String type = BarcodePrintBlock.TYPE_QRCODE;
                            if (BarcodePrintBlock.TYPE_PDF417.equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_PDF417;
                            } else if (BarcodePrintBlock.TYPE_ITF.equalsIgnoreCase(typesrc)) {
                                type = BarcodePrintBlock.TYPE_ITF;
                            }
                            result.add(new BarcodePrintBlock(type, value, size, log));
                        }
                    }
                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }
                }

            }
        } catch (Throwable ex) {
            // Any Throwable, such as a null template, is logged, and the whole template is
            // appended as one text block after any blocks already added.
            log.error("Error on parce template", ex);
            result.add(new TextPrintBlock(template));
        }
        return result;
    }

}
