/*
 * Keeps one ordered list of history entries in a single lazily created instance: each record call
 * appends one Object array, and clear empties the list. Nothing in this class reads the entries
 * back.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.p118b.ALSHDVPR_Ponto;

/**
 * Process-wide single instance. The editor's history: the points added or removed and the mask
 * before and after each stroke, in order.
 */
public class ALSHDVPR_Hist_contol {
    private static ALSHDVPR_Hist_contol instance;
    /**
     * Three entry shapes: {point, Boolean} and {list copy, Boolean}, each of length 2, and
     * {before, after, Boolean} for a mask stroke, of length 3. A reader tells them apart by length
     * and element type.
     */
    private final List<Object[]> entries = new ArrayList<>();

    public static synchronized ALSHDVPR_Hist_contol getInstance() {
        if (instance == null) {
            instance = new ALSHDVPR_Hist_contol();
        }
        return instance;
    }

    public void clear() {
        entries.clear();
    }

    public void recordPonto(ALSHDVPR_Ponto p, boolean added) {
        entries.add(new Object[]{p, added});
    }

    public void recordPontos(List<ALSHDVPR_Ponto> pontos, boolean added) {
        // Copies the list, so later changes to the caller's list don't change this entry. The
        // points inside are shared.
        entries.add(new Object[]{new ArrayList<>(pontos), added});
    }

    public void recordBitmap(Bitmap before, Bitmap after, boolean added) {
        // The bitmaps are kept by reference, so drawing on them later changes the recorded stroke.
        entries.add(new Object[]{before, after, added});
    }
}
