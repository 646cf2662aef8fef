/*
 * Draws a square QR code bitmap with a logo pasted over its center. The encoder produces a module
 * matrix and the logo is scaled to a square twice logoSize wide. Inside the central window each
 * pixel comes from the logo; outside it, each pixel is set black or white from the matrix. A
 * WriterException gives null.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.WriterException;

import java.util.Hashtable;

import app.qrcode2.QrCodeEncoder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.common.BitMatrix;

public class QrCodeUtils {
    /**
     * Shared across calls and overwritten with height / 10 on each call.
     */
    public static int logoSize = 50;

    public static Bitmap createQrCodeWithLogo(String url, int height, Bitmap logo){
        Bitmap output = null;
        try{
            logoSize = height/10;
            Hashtable hashtable = new Hashtable();
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 编码字符集
            // Level H error correction lets the code still scan with its center covered by the
            // logo.
            hashtable.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QrCodeEncoder qrCodeEncoder = new QrCodeEncoder();
            BitMatrix bitMatrix = qrCodeEncoder.encode(url, BarcodeFormat.QR_CODE, height, height, hashtable); // 生成矩阵
            int width = bitMatrix.getWidth(); // 获取二维码宽度
            int qrHeight = bitMatrix.getHeight(); // 获取二维码高度
            int halfW = width / 2;
            int halfH = qrHeight / 2;
            Matrix m = new Matrix();
            // With height 500, logoSize is 50 and the logo is scaled to 100 by 100 pixels whatever
            // its original shape.
            float sx = (float) 2 * logoSize / logo.getWidth(); // 按照比例把LOGO绘制到二维码中间
            float sy = (float) 2 * logoSize / logo.getHeight();
            m.setScale(sx, sy);// 设置缩放信息
            // 将logo图片按martix设置的信息缩放
            logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), m, false);
            int[] pixels = new int[height * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < height; x++) {
                    // The window bounds are strict, so logo offsets run from 1 to 2 * logoSize - 1
                    // and stay inside the scaled logo.
                    if(x > halfW - logoSize && x < halfW + logoSize && y > halfH - logoSize && y < halfH + logoSize){
                        pixels[y * width + x] = logo.getPixel(x  - halfW + logoSize, y - halfH + logoSize );
                    }else {
                        if (bitMatrix.get(x, y)) { // 判断是否需要填充颜色
                            pixels[y * height + x] = 0xff000000;
                        } else {
                            pixels[y * height + x] = 0xffffffff;
                        }
                    }
                }
            }

            output = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);

            output.setPixels(pixels, 0, height, 0, 0, height, height);
        }catch (WriterException e){
            e.printStackTrace();
        }
        return output;
    }

    public static Bitmap createQrCode(String url, Bitmap logo){
        // Produces a fixed 500 by 500 pixel output.
        return createQrCodeWithLogo(url, 500, logo);
    }
}
