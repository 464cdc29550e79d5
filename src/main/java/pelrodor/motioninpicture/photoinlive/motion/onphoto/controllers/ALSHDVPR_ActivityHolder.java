/*
 * Holds one static Activity reference set by init, which replaces any earlier holder; getInstance
 * returns null until init runs. The four token strings are public static fields.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers;

import android.app.Activity;

public class ALSHDVPR_ActivityHolder {
    private static ALSHDVPR_ActivityHolder instance;
    private Activity activity;
    public static String tokenA = "123";
    public static String tokenB = "123";
    public static String tokenC = "123";
    public static String tokenD = "123";


    private ALSHDVPR_ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    public static ALSHDVPR_ActivityHolder getInstance() {
        return instance;
    }

    public static void init(Activity activity) {
        instance = new ALSHDVPR_ActivityHolder(activity);
    }


}
