/*
 * Lists the user's delivery addresses and lets the user pick, add, edit, delete or set one as
 * default. The list is fetched in onCreate into mAddressList, the same list object the
 * AddressAdapter draws, so each change is made on that list followed by notifyDataSetChanged.
 * Tapping an entry returns it with RESULT_OK and closes the screen. A long press opens a
 * three-choice dialog. Set-default and delete change the local list only after the server
 * succeeds. Adding reloads the whole list, while editing copies the returned fields onto the entry
 * with the same id.
 */
package com.calleno.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calleno.R;
import com.calleno.adapter.AddressAdapter;
import com.calleno.bean.Address;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.util.Utils;
import com.calleno.widget.ListViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressManageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final int REQUEST_ADD_ADDRESS = 1000;
	private static final int REQUEST_EDIT_ADDRESS = 1001;
	private TextView btnAdd;
	private ListView mListView;
	private LinearLayout emptyView;
	private ListViewDialog mListViewDialog;
	/**
	 * Handed to the adapter in onFindViews, so it must be changed in place; pointing the field at
	 * a new list would leave the adapter drawing the old one.
	 */
	protected ArrayList<Address> mAddressList = new ArrayList<Address>();
	private AddressAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manage);
		// The success callback uses mAdapter, mListView and emptyView, so they must already be set
		// from onFindViews by the time the response arrives.
		onLoad();
	}

	@Override
	public void onInit() {
		setTitle("送餐地址");
		setUp();
	}

	@Override
	public void onFindViews() {
		btnAdd = (TextView) findViewById(R.id.tv_action);
		mListView = (ListView) findViewById(R.id.list_view);
		emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
		mAdapter = new AddressAdapter(this, mAddressList);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onInitViewData() {
		findViewById(R.id.iv_action).setVisibility(View.GONE);
		btnAdd.setVisibility(View.VISIBLE);
		btnAdd.setText("新增");
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	public void onBindListener() {
		btnAdd.setOnClickListener(this);
	}
	
	private void onLoad() {
		String tag = "tag_request_arrival_time";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				// Clearing first makes a reload after adding replace the entries instead of
				// appending a second copy.
				mAddressList.clear();
				// Gson turns the "data1" array into Address objects through the TypeToken. A
				// missing or empty array goes to the branch that sets the empty view.
				List<Address> list = response.getListResponse("data1", new TypeToken<List<Address>>(){});
				if (list != null && list.size() > 0) {
					mAddressList.addAll(list);
					mAdapter.notifyDataSetChanged();
				}else {
					// The ListView shows emptyView whenever the adapter has no items, which covers
					// the cleared list in this branch.
					mListView.setEmptyView(emptyView);
				}
			}

			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在加载...");
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "ShopDetailServlet");
				params.put("code", "4");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				return params;
			}

			@Override
			public void onFailed(String msg) {
				
			}
		}, tag);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tv_action:
			toAddAddress();
			break;
		default:
			break;
		}
	}
	
	private void toAddAddress() {
		Intent intent = new Intent();
		intent.setClass(this, AddAddressActivity.class);
		startActivityForResult(intent, REQUEST_ADD_ADDRESS);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		Address address = (Address) adapter.getItem(position);
		if(address != null) {
			Intent data = new Intent();
			data.putExtra("address", address);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		final Address address = (Address) adapter.getItem(position);
		if(address != null) {
			showFunctionListDialog(address);
		}
		// Returning true marks the long press as handled, so the same touch does not also fire
		// onItemClick and return the address to the caller.
		return true;
	}

	private void showFunctionListDialog(final Address address) {
		List<Object> items = new ArrayList<Object>();
		items.add("设为默认");
		items.add("编辑");
		items.add("删除");
		mListViewDialog = new ListViewDialog(this, "请选择", items, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is closed before acting. Positions 0, 1 and 2 follow the order in
				// which the three items were added above.
				Utils.closeDialog(mListViewDialog);
				switch (position) {
				case 0:
					toSetAsDefaultAddress(address);
					break;
				case 1:
					toEditAddress(address);
					break;
				case 2:
					toDeleteAddress(address);
					break;
				}
			}
		});
		mListViewDialog.show();
	}

	protected void toSetAsDefaultAddress(final Address address) {
		String tag = "tag_request_set_as_default_address";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				showToast("设置成功");
				// Matching by id leaves exactly one local entry flagged 1 when the ids are unique,
				// mirroring the server without a reload.
				for (Address addr : mAddressList) {
					if(address.id == addr.id) {
						addr.defaultAddress = 1;
					} else {
						addr.defaultAddress = 0;
					}
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在提交...");
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "ShopDetailServlet");
				params.put("code", "8");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				params.put("id", Long.toString(address.id));
				return params;
			}

			@Override
			public void onFailed(String msg) {
				
			}
			
		}, tag);
	}

	protected void toDeleteAddress(final Address address) {
		String tag = "tag_request_delete_address";
		NetRequest.getInstance(getActivity()).get(new Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				for (Address addr : mAddressList) {
					if(address.id == addr.id) {
						// Removing inside the for-each loop is followed at once by break, so the
						// iterator is never advanced after the list changes.
						mAddressList.remove(addr);
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在提交...");
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "ShopDetailServlet");
				params.put("code", "6");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				params.put("id", Long.toString(address.id));
				return params;
			}

			@Override
			public void onFailed(String msg) {
				
			}
			
		}, tag);
	}

	protected void toEditAddress(Address address) {
		Intent intent = new Intent();
		intent.setClass(this, AddAddressActivity.class);
		intent.putExtra("address", address);
		startActivityForResult(intent, REQUEST_EDIT_ADDRESS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			// A new address comes back from AddAddressActivity without an id, so it cannot be
			// matched locally; the list is fetched again instead.
			if(requestCode == REQUEST_ADD_ADDRESS && data != null) {
				onLoad();
			} else if(requestCode == REQUEST_EDIT_ADDRESS && data != null) {
				Address edited = (Address) data.getSerializableExtra("address");
				if(edited != null) {
					for (Address address : mAddressList) {
						// Only entries with a matching id are updated. defaultAddress is not
						// copied, so the entry keeps its default flag.
						if(address.id == edited.id) {
							address.user_name = edited.user_name;
							address.address = edited.address;
							address.telephone = edited.telephone;
							address.area = edited.area;
							address.u_id = edited.u_id;
							address.city = edited.city;
							break;
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
