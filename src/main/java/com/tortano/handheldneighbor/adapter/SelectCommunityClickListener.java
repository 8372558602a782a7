/*
 * Drives a popup form for applying to a community, where a pick in the community list loads that
 * community's buildings, and a building pick loads its units. Each load posts JSON through
 * HttpUtils, and handleResponse parses the reply on the OkHttp thread into parallel id and name
 * lists. It then posts a message code to the handler, which attaches MyAdapter, ItemClick and
 * TextChange to the matching ListView. Typing filters a list by prefix, Focus shows a list only
 * while its input has focus, and submit maps the typed names back to ids before calling
 * HttpApi.submitCommunity.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.utils.HttpUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装了选择小区的点击事件处理，包括弹出层的显示，联网的获取小区列表数据等
 *
 */
public class SelectCommunityClickListener implements View.OnClickListener{
    private EditText communityInput;
    private ListView communityList;

    private EditText buildInput;
    private ListView buildList;

    private EditText unitInput;
    private ListView unitList;

    private EditText nameInput;
    private EditText remarkInput;
    private TextView submitView;

    public MainActivity activity;
    private PopupWindow popupWindow;

    private View popupView;
    /**
     * Each id list is parallel to its name list, so the id at index i belongs to the name at index
     * i, as handleResponse fills them; they stay null until their first load, and the unit pair is
     * set back to null whenever another community is picked.
     */
    ArrayList<String> communityIds;
    ArrayList<String> communityNames;

    ArrayList<String> buildIds;
    ArrayList<String> buildNames;

    ArrayList<String> unitIds;
    ArrayList<String> unitNames;
    /** The watchers of the building and unit inputs for their current lists. */
    private TextChange buildWatcher, unitWatcher;
    /** Counts the building loads, so that only the answer to the latest one is shown. */
    private volatile int buildsLoads;

    /**
     * Handles message codes on the thread that built this listener. The *_COMPLETE codes mean the
     * community, building or unit list loaded. The *_FAILD codes and APPLY_COMMUNITY_REQUEST_FAIL
     * carry error text in msg.obj. APPLY_COMMUNITY_REQUEST_SUCCESSFUL means the request was
     * submitted and closes the popup. The OkHttp callbacks post here
     * instead of touching views themselves.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case HttpApi.GET_COMMUNITY_COMPLETE:
                    //获取所有小区成功
                    communityInput.setFocusable(true);
                    communityList.setVisibility(View.VISIBLE);
                    communityList.setAdapter(new MyAdapter(communityNames,communityInput));
                    communityInput.addTextChangedListener(new TextChange(communityList));
                    // The setAdapter call must come before TextChange is built, because TextChange
                    // reads the list's adapter in its constructor. The building and unit inputs
                    // swap their watcher on each load.
                    communityList.setOnItemClickListener(new ItemClick(communityIds, communityNames,activity.getString(R.string.url_get_community_list)));
                    // The list is attached even when empty, so the input still works, and the
                    // toast tells the user that no communities came back.
                    if (communityNames.size()<=0){
                        ToastUtils.getInstance(activity).showToast(activity.getString(R.string.community_list_emtry));
                    }
                    break;
                case HttpApi.GET_COMMUNITY_FAILD:
                case HttpApi.GET_BUILDS_FAILD:
                case HttpApi.GET_UNITS_FAILD:
                case HttpApi.APPLY_COMMUNITY_REQUEST_FAIL:
                    // The sender puts the text in msg.obj, either the server's err_msg or the
                    // connection-failure string.
                    ToastUtils.getInstance(activity).showToast(msg.obj.toString());
                    break;
                case HttpApi.GET_BUILDS_COMPLETE:
                    //获取楼栋列表成功
                    buildList.setVisibility(View.VISIBLE);
                    buildList.setAdapter(new MyAdapter(buildNames,buildInput));
                    // The old watcher is removed before the new one is added, so each reload
                    // leaves one watcher per input, and it is bound to the adapter that was just
                    // set.
                    buildInput.removeTextChangedListener(buildWatcher);
                    buildWatcher = new TextChange(buildList);
                    buildInput.addTextChangedListener(buildWatcher);
                    buildList.setOnItemClickListener(new ItemClick(buildIds, buildNames,activity.getString(R.string.url_get_builds_list)));
                    if (buildNames.size()<=0){
                        ToastUtils.getInstance(activity).showToast(activity.getString(R.string.builds_list_emtry));
                    }
                    break;
                case HttpApi.GET_UNITS_COMPLETE:
                    //获取单元列表成功
                    unitList.setVisibility(View.VISIBLE);
                    unitList.setAdapter(new MyAdapter(unitNames,unitInput));
                    unitInput.removeTextChangedListener(unitWatcher);
                    unitWatcher = new TextChange(unitList);
                    unitInput.addTextChangedListener(unitWatcher);
                    unitList.setOnItemClickListener(new ItemClick(unitIds, unitNames,activity.getString(R.string.url_get_units_list)));
                    if (unitNames.size()<=0){
                        ToastUtils.getInstance(activity).showToast(activity.getString(R.string.unit_list_emtry));
                    }
                    break;
                case HttpApi.APPLY_COMMUNITY_REQUEST_SUCCESSFUL:
                    //提交申请成功
                    ToastUtils.getInstance(activity).showToast(activity.getString(R.string.submit_community_request));
                    popupWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * The handler field is created with this object using the no-argument Handler constructor, so
     * this listener must be built on a thread with a Looper, normally the main thread.
     */
    public SelectCommunityClickListener(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Returns the id at the index of the matching name, or null when either list is null or empty
     * or the name is absent. The loop does not stop at the first match, so with names [A, B, A]
     * and ids [1, 2, 3], name A gives 3.
     */
    private String findIdByName(String name,ArrayList<String> names,ArrayList<String> ids){
        if (names==null||ids==null||names.size()<=0||ids.size()<=0){
            return null;
        }
        int position=-1;
        for (int i=0;i<names.size();i++){
            if (name.equals(names.get(i))){
                position=i;
            }
        }
        return position==-1?null:ids.get(position);
    }

    /**
     * Checks run in order: community, building and unit must be non-empty, then the name must be
     * filled, then each typed text must exactly match a name in the last loaded list. A unit
     * cannot resolve between a community pick and the arrival of that community's units, because
     * the unit lists are null then.
     */
    private void submitRequest() {
        String community = communityInput.getText().toString().trim();
        String buildName = buildInput.getText().toString().trim();
        String unitName = unitInput.getText().toString().trim();
        String username = this.nameInput.getText().toString().trim();
        String remark = this.remarkInput.getText().toString().trim();
        if (!TextUtils.isEmpty(community) && !TextUtils.isEmpty(buildName) && !TextUtils.isEmpty(unitName)) {
            if (TextUtils.isEmpty(username)) {
                ToastUtils.getInstance(activity).showToast(activity.getString(R.string.please_input_really));
            } else {
                String communityId=findIdByName(community,communityNames,communityIds);
                String buildId=findIdByName(buildName,buildNames,buildIds);
                String unitId=findIdByName(unitName,unitNames,unitIds);

                if (communityId==null||buildId==null||unitId==null){
                    ToastUtils.getInstance(activity).showToast(activity.getString(R.string.cannot_find_build_id));
                }else {
                    // The handler is passed along so the result of the request is delivered as a
                    // message on the handler's thread.
                    HttpApi.submitCommunity(activity, username, remark, communityId, buildId, unitId, this.handler);
                }
            }
        } else {
            ToastUtils.getInstance(activity).showToast(activity.getString(R.string.build_info_is_incomplete));
        }
    }


    /**
     * Each click inflates a new popup and rebinds every view field to it, so later callbacks act
     * on the latest popup. The community load starts only after the popup is shown.
     */
    private void showPopup(View view) {
        this.popupView = View.inflate(activity, R.layout.pop_community_show, null);
        communityInput = (EditText) popupView.findViewById(R.id.et_community);
        communityList = (ListView) popupView.findViewById(R.id.lv_all_community);
        //给小区输入框添加获取焦点监听
        communityInput.setOnFocusChangeListener(new Focus(communityList));

        buildInput = (EditText) popupView.findViewById(R.id.et_builds);
        buildList = (ListView) popupView.findViewById(R.id.lv_builds);
        //给楼栋列表添加获取焦点监听
        buildInput.setOnFocusChangeListener(new Focus(buildList));

        unitInput = (EditText) popupView.findViewById(R.id.et_units);
        unitList = (ListView) popupView.findViewById(R.id.lv_units);
        //给单元列表添加获取焦点监听
        unitInput.setOnFocusChangeListener(new Focus(unitList));

        nameInput = (EditText) popupView.findViewById(R.id.et_name);
        remarkInput = (EditText) popupView.findViewById(R.id.et_remark);
        submitView = (TextView) popupView.findViewById(R.id.tv_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });

        // The final true makes the popup focusable so its inputs can take the keyboard; a
        // background drawable is set because PopupWindow relies on one to dismiss on outside
        // touches.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent)));
        // Anchored under the activity's appBar, so the form drops down from the top bar.
        popupWindow.showAsDropDown(activity.appBar);
        loadCommunities(activity);
    }

    /**
     * On a network failure it posts GET_COMMUNITY_FAILD with the connection-failure text.
     */
    public void loadCommunities(Context context) {
        // The same url string key used to build the request is later passed to handleResponse,
        // which uses it to choose the lists to fill and the message code to send.
        JSONObject jsonObject = HttpApi.buildAuthedRequest(context, context.getString(R.string.url_get_community_list));
        HttpUtils.postJson(context.getString(R.string.baseurl), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message=Message.obtain();
                message.what=HttpApi.GET_COMMUNITY_FAILD;
                message.obj=context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response)  {
                // Unlike loadBuilds there is no load counter here, so every reply is handled.
                handleResponse(response,activity.getString(R.string.url_get_community_list));
            }
        });
    }

    public void loadBuilds(Context context,int position) {
        JSONObject jsonObject = HttpApi.buildAuthedRequest(context, context.getString(R.string.url_get_builds_list));
        try {
            // position indexes the full community list, because MyAdapter hides filtered rows
            // instead of removing them. A JSONException here is only printed and the request is
            // still sent.
            jsonObject.put("communityid",communityIds.get(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each call raises the counter and the callback keeps its own copy. For example, pick
        // community A (load 1), then B (load 2); if A's reply arrives last, 1 differs from 2 and
        // it is dropped. Network failures are reported either way.
        final int load = ++buildsLoads;
        HttpUtils.postJson(context.getString(R.string.baseurl), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message=Message.obtain();
                message.what=HttpApi.GET_BUILDS_FAILD;
                message.obj=context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response)  {
                // The answer for an earlier pick of the community comes too late.
                if (load == buildsLoads) {
                    handleResponse(response,activity.getString(R.string.url_get_builds_list));
                }
            }
        });
    }

    /**
     * Runs on the OkHttp callback thread. The url decides which id/name pair is replaced and which
     * message code is sent. When the login has expired, nothing more is done here. JSON and read
     * errors send the list's error code with the connection-failure text.
     */
    public void handleResponse(Response response,String url){
        // Obtained up front but sent only on the error paths; the success paths use
        // sendEmptyMessage.
        Message message=Message.obtain();
        try {
            // string() reads the whole body, and a read failure falls into the IOException branch
            // below.
            JSONObject jsonObject=new JSONObject(response.body().string());
            LogUtils.logForSource(this,jsonObject.toString());
            JSONObject statusObject = jsonObject.getJSONObject("status");
            if (HttpApi.checkLoginExpired(activity, statusObject)){
            }else{
                if ("0".equals(statusObject.getString("err_code"))){
                    //返回错误码为0,说明返回数据成功解析，处理业务数据
                    JSONArray bizobj = jsonObject.getJSONArray("bizobj");
                    if (bizobj==null){
                        return;
                    }
                    ArrayList<String> ids=new ArrayList<>();
                    ArrayList<String> names=new ArrayList<>();
                    // Each item adds its id and name at the same index, keeping the pair aligned;
                    // an item without an id or name throws JSONException, and the failure code is
                    // sent instead.
                    for (int i=0;i<bizobj.length();i++){
                        JSONObject item = bizobj.getJSONObject(i);
                        String id = item.getString("id");
                        String name = item.getString("name");
                        ids.add(id);
                        names.add(name);
                    }
                    // The fields are replaced before the message is sent, so the handler reads the
                    // new lists when it builds the adapter.
                    if (url.equals(activity.getString(R.string.url_get_community_list))){
                        communityNames =names;
                        communityIds =ids;
                        handler.sendEmptyMessage(HttpApi.GET_COMMUNITY_COMPLETE);//小区列表数据
                    }else if (url.equals(activity.getString(R.string.url_get_builds_list))){
                        buildIds=ids;
                        buildNames =names;
                        handler.sendEmptyMessage(HttpApi.GET_BUILDS_COMPLETE);//楼栋列表数据
                    }else if (url.equals(activity.getString(R.string.url_get_units_list))){
                        unitIds=ids;
                        unitNames =names;
                        handler.sendEmptyMessage(HttpApi.GET_UNITS_COMPLETE);//单元列表数据
                    }
                }else{//返回错误码非0直接弹Toast显示下
                    if (url.equals(activity.getString(R.string.url_get_community_list))){
                        message.what=HttpApi.GET_COMMUNITY_FAILD;
                    }else if (url.equals(activity.getString(R.string.url_get_builds_list))){
                        message.what=HttpApi.GET_BUILDS_FAILD;
                    }else if (url.equals(activity.getString(R.string.url_get_units_list))){
                        message.what=HttpApi.GET_UNITS_FAILD;
                    }
                    // err_msg from the status object becomes the toast text shown by the handler.
                    message.obj=statusObject.getString("err_msg");
                    handler.sendMessage(message);
                }
            }
        }catch (JSONException | IOException e) {
            e.printStackTrace();
            // Any url that is neither the community key nor the building key maps to the unit
            // failure code.
            message.what = url.equals(activity.getString(R.string.url_get_community_list)) ? HttpApi.GET_COMMUNITY_FAILD
                    : url.equals(activity.getString(R.string.url_get_builds_list)) ? HttpApi.GET_BUILDS_FAILD : HttpApi.GET_UNITS_FAILD;
            message.obj = activity.getString(R.string.server_conn_failure);
            handler.sendMessage(message);
        }
    }

    public void loadUnits(Context context,int position) {
        JSONObject jsonObject = HttpApi.buildAuthedRequest(context, context.getString(R.string.url_get_units_list));
        try {
            // As in loadBuilds, position indexes the full building list because filtered rows stay
            // in the adapter.
            jsonObject.put("cbuildingid", buildIds.get(position));
            LogUtils.logForSource(this,jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message=Message.obtain();
                message.what=HttpApi.GET_UNITS_FAILD;
                message.obj=context.getString(R.string.server_conn_failure);
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response)  {
                handleResponse(response,activity.getString(R.string.url_get_units_list));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every click builds a new popup, anchored on the activity's appBar rather than on the
        // clicked view.
        showPopup(v);
    }

    /**
     * Shows the names of one list and filters them by the text in filterInput each time a row is
     * bound; TextChange calls notifyDataSetChanged after each edit to rebind the rows.
     */
    public class MyAdapter extends BaseAdapter {
        public ArrayList<String> items;
        public EditText filterInput;

        public MyAdapter(ArrayList<String> items, EditText filterInput) {
            this.items = items;
            this.filterInput=filterInput;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which is also the index into items and the parallel id list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView==null){
                convertView= View.inflate(activity,R.layout.item_community,null);
                holder=new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder= (ViewHolder) convertView.getTag();
            }
            String filterText = filterInput.getText().toString().trim();
            //如果输入框没有输入就显示所有条目，有输入就只显示以输入内容开头的条目
            if ("".equals(filterText)||filterText==null){
                // Full height is set explicitly because a recycled row may still carry the 1px
                // params from an earlier filter.
                holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            }else{
                if (items.get(position).startsWith(filterText)){
                    holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                }else{
                    // A non-matching row is squeezed to 1px instead of leaving the adapter, so
                    // click positions stay equal to indexes in the id and name lists. For example,
                    // items [Garden, Green, Park] with filter "G" shrink only Park.
                    holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
                }
            }
            holder.nameView.setText(items.get(position));
            return convertView;
        }

        public class ViewHolder{
            public View itemView;
            public TextView nameView;
            public ViewHolder(View itemView) {
                this.itemView = itemView;
                nameView= (TextView) itemView.findViewById(R.id.tv_com_name);
            }
        }
    }
    /**
     * Makes the list VISIBLE while its input has focus and GONE when focus leaves.
     */
    public class Focus implements View.OnFocusChangeListener {
        ListView list;

        public Focus(ListView list) {
            this.list = list;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus){
                list.setVisibility(View.VISIBLE);
            }else{
                list.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Handles a pick in any of the three lists, and the url key selects which level was picked.
     */
    public class ItemClick implements AdapterView.OnItemClickListener {
        ArrayList<String> ids;
        ArrayList<String> names;
        String url;

        public ItemClick(ArrayList<String> ids, ArrayList<String> names, String url) {
            this.ids=ids;
            this.names=names;
            this.url=url;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list is hidden after a pick; Focus shows it again when its input regains focus.
            parent.setVisibility(View.GONE);
            if (url.equals(activity.getString(R.string.url_get_community_list))){
                // position is valid for the full name list because filtered rows only shrink and
                // are not removed.
                communityInput.setText(communityNames.get(position));
                // The units chosen belong to a building of the earlier community.
                unitInput.setText("");
                unitList.setAdapter(null);
                unitIds = null;
                unitNames = null;
                loadBuilds(activity,position);
            }else if(url.equals(activity.getString(R.string.url_get_builds_list))){
                buildInput.setText(buildNames.get(position));
                // A building pick starts the unit load, while a unit pick only fills in the text.
                loadUnits(activity,position);
            }else if (url.equals(activity.getString(R.string.url_get_units_list))){
                unitInput.setText(unitNames.get(position));
            }
        }
    }

    /**
     * Refreshes a list's adapter after each edit, so MyAdapter applies its prefix filter again.
     */
    public class TextChange implements TextWatcher {
        ListView listView;
        BaseAdapter adapter;

        public TextChange(ListView listView) {
            // The adapter is captured once, so a later setAdapter on the same list needs a new
            // TextChange, which is why the handler swaps the building and unit watchers.
            adapter = (BaseAdapter) listView.getAdapter();
            this.listView=listView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            adapter.notifyDataSetChanged();
        }
    }
}
