/*
 * Screen with one tap target, tv_sos, which calls the fixed number in sosNumber through the
 * inherited callNumber.
 */
package app.page;

import android.view.View;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_sos)
public class SosFragment extends BaseBindActivity implements View.OnClickListener {

	@Override
	public int getTitleRes() {
		return R.string.sos_title;
	}

	@Override
	public int getStatsIdRes() {
		return 172;
	}

	@ViewInject(value = R.id.tv_sos)
	private TextView tv_sos;

	/**
	 * The same number is dialed on every tap; nothing here changes it.
	 */
	private String sosNumber = "12308";
	
	@Override
	public void initViews(View view) {
		super.initViews(view);
		tv_sos.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		callNumber(sosNumber);
	}


}
