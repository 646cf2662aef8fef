/*
 * Builds a refund application for one order: the user sets a refund count for each purchased item,
 * picks one of the server-supplied return reasons and adds a note. initViews reads the order code,
 * price prefix, select flag and goods JSON from the arguments, builds the refund request object
 * and draws the goods rows. load() then fetches the reasons. Picker changes, reason taps and card
 * selections all write into the shared refundRequest and products map, and updateTotal recomputes
 * the refund sum after each change. Submit posts the filtered goods and the request as URL-encoded
 * JSON and leaves the screen on success.
 */
package app.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.widget.NumberPickerView;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.dialog.Dialog2;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.HireCard;
import app.model.LogisticsInfo;
import app.model.OrderGoods;
import app.model.SimCommand;
import app.dialog.SimCardDialog;
import app.util.AppSettings;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 申请退款
 */
@ContentView(R.layout.refund)
public class RefundFragment extends BaseFragment {
	/**退款申请*/
	private LogisticsInfo refundRequest;
	/**
	 * Prefix put before every price by formatPrice; it is read from the en_id argument and
	 * defaults to an empty string.
	 */
	private String currencySymbol;
	private ImageOptions imageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.default_pak)
			.setFailureDrawableId(R.drawable.default_pak)
			.setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
			.setImageScaleType(ImageView.ScaleType.FIT_XY).build();
	/**退货原因*/
	private List<LogisticsInfo> returnReasons = new ArrayList<LogisticsInfo>();
	/**退货商品列表*/
	private HashMap<String, OrderGoods> products = new HashMap<String, OrderGoods>();
	/**当前选择*/
	private int selectedReasonIndex = 0;

	/**备注信息*/
	@ViewInject(android.R.id.inputArea)
	private EditText memoInput;
	/**退货原因{@link LinearLayout}*/
	@ViewInject(android.R.id.list)
	private LinearLayout reasonList;
	/**退货商品{@link LinearLayout}*/
	@ViewInject(R.id.layout_procuct)
	private LinearLayout productList;
	/**退款金额*/
	@ViewInject(R.id.tv_return_money)
	private TextView refundMoneyText;
	/**确认*/
	@ViewInject(R.id.view_ok)
	private View okButton;
	/**提交*/
	@Event(R.id.button_submit)
	private void onClick(final View v) {
		// The button stays disabled until the request finishes, so repeated taps do not send the
		// application twice; onFinished enables it again whatever the outcome.
		v.setEnabled(false);
		refundRequest.setMemo(memoInput.getText().toString());

		List<OrderGoods> goodsList = new ArrayList<OrderGoods>(products.size());
		// 过滤掉退货数量为0的商品
		for (OrderGoods goods:products.values()){
			// Each item is copied for sending, and items whose copied count is 0 or less are left
			// out of the request.
			OrderGoods submitGoods = goods.copyForSubmit();
			if (submitGoods.getCount()<=0)
				continue;

			// In select mode, card-type goods also carry the cards picked in the card dialog.
			if (selectMode && TextUtils.equals("card", goods.getGoodsType())){
				submitGoods.setRefundSelectCard(selectedCards);
			}
			goodsList.add(submitGoods);
		}
		refundRequest.setRefundGoods(goodsList);
		String json = gson.toJson(refundRequest);
		// The whole request goes as one URL-encoded JSON value in the params query parameter.
		json = URLEncoder.encode(json);
		String api = "https://api.store.example/account/orders/sales/refund/apply/submit/v2.4?params=";
		x.http().post(PayRequests.buildPayParams(api + json), new JsonCallback(this, api){
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				ApiResult<?> rs = gson.fromJson(s, ApiResult.class);
				if (rs!=null && rs.isSuccess()){
					// 删除该订单保存的指令
					try {
						// After a successful application, the stored command for this order is
						// deleted from the local database; a failure there is only logged and does
						// not stop the success path.
						x.getDb(AppSettings.daoConfig).delete(new SimCommand(refundRequest.getOrderCode()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					showToast(R.string.tip_return_money);
					Activity activity = getActivity();
					if (activity != null) {
						activity.onBackPressed();
					}
				}else if (rs!=null){
					// 弹出提示对话框
					MessageDialog dg = new MessageDialog(null, rs.getMsg(),getString(R.string.btn_i_know), null, null, getContext(), Dialog2.DialogStyle.AlertLeft, null);
					dg.setCancelable(false);
					dg.show();
				}
			}
			@Override
			public void onFinished() {
				super.onFinished();
				v.setEnabled(true);
			}
		});
	}
	@Override
	public void load(HttpManager http) {
		super.load(http);

		// Reasons are looked up by the order code from the launch arguments and, on success,
		// replace the list and redraw it.
		final String api = "https://api.store.example/account/orders/sales/refund/info?orderCode="+ refundRequest.getOrderCode();
		http.post(PayRequests.buildPayParams(api), new JsonCallback(this, api){
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);

				ApiResult<LogisticsInfo> rs = gson.fromJson(s, new TypeToken<ApiResult<LogisticsInfo>>(){}.getType());
				if (rs!=null && rs.isSuccess()){
					returnReasons = rs.getResults();
					renderReasonList();
				}else{
					super.onSuccessFail(rs);
				}
			}
		});
	}
	/**计算退款合计金额*/
	private void updateTotal() {
		// Sums price times chosen refund count over all goods; for example, one item at 12.5 with
		// 2 chosen plus another with 0 chosen gives 25.0, shown as the prefix followed by
		// two-decimal text.
		double sum = 0.0d;
		for (OrderGoods goods:products.values()){
			sum += goods.getPrice()*goods.getSelectRefundCount();
		}

		refundMoneyText.setText(formatPrice(sum));
		// 是否启用退货按钮
		okButton.setEnabled(sum>0.0d);
	}
	private boolean selectMode = false;
	/**显示退货商品*/
	private void showProducts(Collection<OrderGoods> cols){
		// With no goods there is nothing to refund, so confirming is disabled and no rows are
		// drawn.
		if (cols==null || cols.isEmpty()){
			okButton.setEnabled(false); // 禁用退货按钮
			return;
		}

		okButton.setEnabled(true);
		// 清除商品列表
		productList.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// 显示商品
		products.clear();
		for (OrderGoods goods:cols){
			View item = inflater.inflate(R.layout.refund_product_item, null);
			int count = goods.getCount(); // 商品购买数量
			int max = goods.getRefundCount();
			ImageView v = ((ImageView)item.findViewById(R.id.iv_icon));
			TextView nv = ((TextView)item.findViewById(R.id.tv_name));
			TextView priceV = ((TextView)item.findViewById(R.id.tv_price));
			TextView countV = ((TextView)item.findViewById(R.id.tv_count));
			TextView refundCountV = ((TextView)item.findViewById(R.id.tv_refund_count));
			NumberPickerView picker = ((NumberPickerView)item.findViewById(R.id.pick_count));

			x.image().bind(v, goods.getGoodsImg(), imageOptions);
			nv.setText(goods.getGoodsName());
			priceV.setText(formatPrice(goods.getPrice()));
			countV.setText(String.valueOf(count));
			refundCountV.setText(String.valueOf(max));
			// Each picker runs from 0 to the item's refundable count and starts at 0, so the first
			// total is 0 and updateTotal disables confirming until something is chosen.
			picker.setMinNum(0);
			picker.setMaxNum(max);
			picker.setCurrent(0);
			// 同步默认选择数量
			goods.setRefundSelectCount(picker.getNumText());
			final String goodsID = goods.getGoodsId();
			// The picker reports changes with the goods id as its key, which countChangeListener
			// uses to find the item in products.
			picker.setOnNumberChangeListener(goodsID, countChangeListener); // 退货数量
			// In select mode a card item's plus and minus buttons open the card dialog instead of
			// changing the number; only the last card item drawn is remembered in cardPicker and
			// selectedGoodsID.
			if (selectMode && TextUtils.equals(goods.getGoodsType(), "card")) {
				picker.replaceButtonListener(cardClickListener);

				cardPicker = picker;
				selectedGoodsID = goodsID;
			}
			products.put(goodsID, goods);

			// 添加到商品列表中
			productList.addView(item);
		}

		updateTotal();
	}
	// 当前选择的卡片
	private HashSet<HireCard> selectedCards;
	// 商卡数量选择器
	private NumberPickerView cardPicker;
	// 选择商品ID
	private String selectedGoodsID;
	// 卡片选择对话框
	private SimCardDialog cardDialog;
	/**退货数量更改事件*/
	private NumberPickerView.OnNumberChangeListener countChangeListener = new NumberPickerView.OnNumberChangeListener(){
		@Override
		public void onChange(String k, int n) {
			// Keys that are not in products are ignored.
			OrderGoods goods = products.get(k);
			if (goods!=null) {
				goods.setRefundSelectCount(n);
				// 更新合计
				updateTotal();
			}
		}
	};
	// 回退的卡片号
	private View.OnClickListener cardClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Serves both the picker buttons and the dialog's confirm view, which is why it is
			// passed to the dialog as its listener.
			OrderGoods goods = products.get(selectedGoodsID);
			if (goods==null)
				return;

			switch (v.getId()){
				case R.id.button_sub:
				case R.id.button_add:
				{
					// 显示回退卡选择对话框
					cardDialog = new SimCardDialog(getActivity(), this);
					cardDialog.setCards(goods.getCardNums());
					// At most the item's refundable count of cards can be selected, and the
					// previous selection is shown as already ticked.
					cardDialog.setMaxSelect(goods.getRefundCount());
					cardDialog.setTitle(R.string.dialog_card_select_refund);
					cardDialog.setSelectedCards(selectedCards);

					cardDialog.show();
					break;
				}
				// Confirming stores the selection on the item, sets the picker to the number of
				// chosen cards (0 when there is no selection), recomputes the total and closes the
				// dialog.
				case R.id.view_ok:{ // 选择好了
					if (cardDialog!=null) {
						// 获取选择的卡片
						selectedCards = cardDialog.getSelectedCards();
						// 更新商品退货对象
						goods.setRefundSelectCard(selectedCards);

						if (cardPicker!=null){
							// 选中的卡片数量作为退货数量
							cardPicker.setCurrent(selectedCards==null?0:selectedCards.size());
						}
						// 更新合计金额
						updateTotal();
						cardDialog.dismiss();
					}
					break;
				}
			}
		}
	};
	/**显示退货原因列表*/
	private void renderReasonList(){
		// All rows are rebuilt on each call; the row at selectedReasonIndex is drawn disabled to
		// mark it, and its refund code is copied into the request. So the first render already
		// selects reason 0 by default.
		reasonList.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// 加载退货原因列表
		int num = returnReasons==null?0:returnReasons.size();
		for (int i=0;i<num;i++){
			LogisticsInfo reason = returnReasons.get(i);

			View item = inflater.inflate(R.layout.return_reason, null);
			TextView v = ((TextView)item.findViewById(R.id.tv_name));
			View mv = item.findViewById(R.id.view_mask);

			v.setText(reason.getMemo());

			if (selectedReasonIndex==i){
				mv.setEnabled(false); // 显示选中样式
				item.setEnabled(false);
				// 设置退货代号
				refundRequest.setRefundCode(reason.getRefundCode());
			}else{
				mv.setEnabled(true);
				item.setEnabled(true);
			}

			// 最后一条去掉分割线
			if ((i+1)==num){
				item.findViewById(android.R.id.extractArea).setVisibility(View.GONE);
			}

			// The row index tag is what reasonClickListener reads to know which reason was tapped.
			item.setTag(i);
			item.setOnClickListener(reasonClickListener);
			// 添加到退货原因列表
			reasonList.addView(item);
		}
		reasonList.invalidate();
	}
	private String formatPrice(double p){
		return currencySymbol + AppSettings.TWO_DECIMAL_FORMAT.format(p);
	}
	private View.OnClickListener reasonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Stores the tapped index and its refund code, then redraws so only the new row shows
			// as selected.
			selectedReasonIndex = Integer.valueOf(v.getTag().toString());
			// 设置选中原因的退货代号
			refundRequest.setRefundCode(returnReasons.get(selectedReasonIndex).getRefundCode());

			renderReasonList();
		}
	};
	@Override
	public void initViews(View v) {
		String tmp = null;
		List<OrderGoods> goodsList = null;
		// refundRequest is created only when arguments exist; the other methods use it without a
		// null check.
		if (arguments!=null){
			tmp = arguments.getString("orderCode");
			this.currencySymbol = arguments.getString("en_id", "");
			selectMode = arguments.getBoolean("en_select",false);

			String json = arguments.getString("en_json");
			if (!TextUtils.isEmpty(json))
				goodsList = gson.fromJson(json, new TypeToken<List<OrderGoods>>(){}.getType());

			refundRequest = new LogisticsInfo(tmp);
		}
		super.initViews(v);
		showProducts(goodsList);
	}
	@Override
	public int getTitleRes() {
		return R.string.btn_status_refund;
	}

	@Override
	public int getStatsIdRes() {
		return 136;
	}
}
