/*
 * Splits a print template into an ordered list of text, image and barcode blocks. The template is
 * split on the same tag pattern that a matcher then walks, so each tag found is followed by the
 * next text piece and document order is kept. Attributes are read by regex: size maps double,
 * double-width and double-height to 3, 1 and 2, and anything else to 0. Barcodes also need a value
 * and a type of pdf417, dm or qrcode.
 */
package ru.torteza.hdw.dev.printer.pos.pblock;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TemplateParser {

    public static List<PrintBlock> parce(String template, Logger log) {
        List<PrintBlock> result = new LinkedList<PrintBlock>();

        try {
            // The literal <empty/>, ignoring surrounding whitespace, means there is nothing to
            // print and returns an empty list.
            if ("<empty/>".equals(template.trim())) {
                return result;
            }
            String[] res = template.split("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)");
            // Text before the first tag is always added; if the template starts with a tag, this
            // leading block is empty, and with no tags it holds the whole template.
            result.add(new TextPrintBlock(res[0]));
            
            // i indexes the last text piece taken from res; each tag consumes the next one.
            int i = 0;
            Matcher m = Pattern.compile("(<img[^>]+\\/>)|(<barcode[^>]+\\/>)").matcher(template);
            while (m.find()) {
                if (m.group(1) != null) { //img
                    String img = m.group(1);
                    Matcher mscr = Pattern.compile("src=\"([^\"]+)\"").matcher(img);
                    if (mscr.find()) {
                        String src = mscr.group(1);
                        
                        // An img without a non-empty src adds no block, but the text after it is
                        // still added below.
                        if (!src.isEmpty()) {
                            Matcher msize = Pattern.compile("size=\"([^\"]+)\"").matcher(img);
                            int size = 0;
                            if (msize.find()) {
                                String sizeStr = msize.group(1);
                                if ("double".equalsIgnoreCase(sizeStr)) {
                                    size = 3;
                                } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                                    size = 1;
                                } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                                    size = 2;
                                }
                            }
                            PrintBlock pb = new ImagePrintBlock(src, size, log);
                            result.add(pb);
                        }
                    }
                    // split drops trailing empty strings, so a template ending in a tag has no
                    // text piece after it; e.g. "a<img src=\"x\"/>" splits to just ["a"], and this
                    // check avoids reading past res.
                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }
                } else if (m.group(2) != null) { //barcode
                    String barcode = m.group(2);
                    Matcher msize = Pattern.compile("size=\"([^\"]+)\"").matcher(barcode);
                    int size = 0;
                    if (msize.find()) {
                        String sizeStr = msize.group(1);
                        if ("double".equalsIgnoreCase(sizeStr)) {
                            size = 3;
                        } else if ("double-width".equalsIgnoreCase(sizeStr)) {
                            size = 1;
                        } else if ("double-height".equalsIgnoreCase(sizeStr)) {
                            size = 2;
                        }
                    }
                    
                    Matcher mvalue = Pattern.compile("value=\"([^\"]+)\"").matcher(barcode);
                    if (mvalue.find()) {
                        String value = mvalue.group(1);
                        
                        Matcher mtype = Pattern.compile("type=\"([^\"]+)\"").matcher(barcode);
                        if (mtype.find()) {
                            String typesrc = mtype.group(1);
                            String type = null;
                            if ("pdf417".equalsIgnoreCase(typesrc)) {
                                type = "pdf417";
                            } else if ("dm".equalsIgnoreCase(typesrc)) {
                                type = "dm";
                            } else if ("qrcode".equalsIgnoreCase(typesrc)) {
                                type = "qrcode";
                            }
                            // An unrecognised type adds no barcode block, but the following text
                            // is still kept.
                            if (type != null) {
                                Map<String, String> params = getParams(barcode);
                                result.add(new BarcodePrintBlock(type, value, size, params, log));
                            }
                        }  
                    }
                    if (i < res.length - 1) {
                        result.add(new TextPrintBlock(res[++i]));
                    }
                }      
            }
            
        } catch (Throwable ex) {
            // Any Throwable, including a null template, appends the whole template as one text
            // block after whatever blocks were already added.
            result.add(new TextPrintBlock(template));            
        }
        
        return result;
    }
    
    /**
     * Reads params="k=v,k2=v2" into a map; pieces without exactly one '=' are skipped, and a
     * repeated key keeps its last value. E.g. params="ecc=2,cols=5" gives {ecc=2, cols=5}.
     */
    private static Map<String, String> getParams(String barcode) {
        Map<String, String> res = new HashMap<String, String>();
        Matcher mparams = Pattern.compile("params=\"([^\"]+)\"").matcher(barcode);
        if (mparams.find()) {
            String params = mparams.group(1);
            for (String p : params.split(",")) {
                String[] vals = p.split("=");
                if (vals.length == 2) {
                    res.put(vals[0], vals[1]);
                }
            }
        }
        return res;
    }
      
}
