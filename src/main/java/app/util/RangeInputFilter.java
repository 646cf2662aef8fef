package app.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.elmevik.ws.myapp.R;

public class RangeInputFilter implements InputFilter {
    public int min,max;
    public Context context;
    public static Toast toast = null;
    public RangeInputFilter(String min,String max,Context  context) {
        this.min=Integer.parseInt(min);
        this.max=Integer.parseInt(max);
        this.context = context;
    }

    /** 提示功能（字符串） */
    public static void showToast(Context ctx,final String str)
    {
        // A single shared toast is reused, so a new message replaces the one on screen instead of
        // queuing behind it.
        if (toast == null)
        {
            toast = Toast.makeText(ctx, str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);
        }
        toast.show();
    }

    /**
     * The bounds may come in either order. Any value above max also shows the limit toast.
     */
    public final boolean isInRange(double min,int max,double f) {
        if(f>max) {
            showToast(context,context.getString(R.string.max_limit_tip,"" + max));
        }
        if(max>min){
            return f>=min && f<=max;
        }else{
            return f>=max && f<=min;
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try{
            // The candidate is the text as it will be after the edit. An empty field is allowed;
            // anything else that does not parse, such as a lone "-", rejects the edit.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            if(result.isEmpty())
                return null;
            double input= Double.parseDouble(result);
            if(isInRange(min,max,input) || canGrowIntoRange(result, input))
                return null;
        }catch (Exception e) {

        }
        return "";
    }

    /** Whether typing more digits after this whole number can still reach the range. */
    private boolean canGrowIntoRange(String text, double f) {
        double lo = Math.min(min, max), hi = Math.max(min, max);
        if (f < 0 || text.contains(".")) return false;
        for (double scale = 10; f * scale <= hi; scale *= 10) {
            if (f * scale + scale - 1 >= lo) return true;
        }
        return false;
    }
}
