/*
 * Encodes a string as QR, PDF417, ITF or Data Matrix with ZXing and saves the module matrix as a
 * black-on-white PNG file. Each generator requests a fixed size and passes the resulting matrix to
 * write, which does the pixel conversion and the file output.
 */
package ru.torteza.hardware.device.print.posprinter.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Рисует штрихкод в PNG-файл для печати картинкой. Размеры укладываются в пределы
 * ImageConverter (не больше 600x400 точек).
 */
public class BarcodeGenerator {

    public static void generateQRCode(File file, String value) throws WriterException, IOException {
        // UTF-8 lets the QR code carry non-Latin text; a margin of 1 keeps the quiet zone narrow
        // inside the 200x200 request.
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        write(new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 200, 200, hints), file);
    }

    public static void generatePDF417(File file, String value) throws WriterException, IOException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        // The 400x150 request suits the wide, short shape of PDF417; it uses the same UTF-8 and
        // margin hints as QR.
        write(new PDF417Writer().encode(value, BarcodeFormat.PDF_417, 400, 150, hints), file);
    }

    /**
     * ITF кодирует только четное число цифр.
     */
    public static void generateITF(File file, String value) throws WriterException, IOException {
        // No hints are passed here, so the writer's default margin applies, unlike QR and PDF417.
        write(new ITFWriter().encode(value, BarcodeFormat.ITF, 400, 100), file);
    }

    public static void generateDataMatrix(File file, String value) throws WriterException, IOException {
        write(new DataMatrixWriter().encode(value, BarcodeFormat.DATA_MATRIX, 200, 200), file);
    }

    private static void write(BitMatrix matrix, File file) throws IOException {
        // The image takes its size from the matrix, which ZXing can make larger than the requested
        // size when the code needs more modules.
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // A set module becomes a black pixel, and every other pixel becomes white.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // ImageIO.write returns false when it finds no PNG writer; this is turned into an
        // exception so the failure is not silent.
        if (!ImageIO.write(image, "png", file)) {
            throw new IOException("No PNG writer");
        }
    }
}
