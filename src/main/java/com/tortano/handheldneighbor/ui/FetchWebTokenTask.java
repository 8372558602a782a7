/*
 * Fetches a web token off the main thread for the wallet activity. doInBackground ignores its
 * arguments and passes the partnerId, custuid, userNick and userIconUri extras from the activity's
 * intent to the SDK. onPostExecute then runs on the UI thread and either loads a token-bearing
 * page or toasts the response message.
 */
package com.tortano.handheldneighbor.ui;

import android.os.AsyncTask;
import android.widget.Toast;

import com.velnetor.dbo.sdk.resp.TokenResp;
import com.velnetor.dbo.sdk.util.SdkRequestApi;

class FetchWebTokenTask extends AsyncTask<String, Void, Object>{
    MyWolletActivity activity;

    FetchWebTokenTask(MyWolletActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Object doInBackground(String... strings) {
        return SdkRequestApi.fetchWebToken(activity.getIntent().getStringExtra("partnerId"), activity.getIntent().getStringExtra("custuid"), activity.getIntent().getStringExtra("userNick"), activity.getIntent().getStringExtra("userIconUri"));
    }

    @Override
    protected void onPostExecute(Object object) {
        if (object != null && object instanceof TokenResp) {
            TokenResp resp = (TokenResp) object;
            // Any status other than "0000" whose respMsg is null ends silently, with no page
            // loaded and nothing shown.
            if (resp != null && resp.respStat != null && resp.respStat.equals("0000")) {
                String url = "https://api-test.velnetor.com/h5/v1/opeRedEnvelope/wallets/index.shtml?webToken=" + resp.webToken;
                activity.loadUrl(url);
            } else if (resp.respMsg != null) {
                Toast.makeText(activity, resp.respMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
