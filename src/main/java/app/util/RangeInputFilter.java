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
            // The candidate is the old text with the new input appended at the end. Anything that
            // does not parse, such as a lone "-", rejects the edit.
            double input= Double.parseDouble(dest.toString()+source.toString());
            if(isInRange(min,max,input))
                return null;
        }catch (Exception e) {

        }
        return "";
    }
}
