/*
 * Fetches a web token in the background from four extras on the activity's intent and, on success,
 * loads the wallet page into that activity.
 */
package com.velnetor.dbo.sdk;

import android.os.AsyncTask;
import android.widget.Toast;

import com.velnetor.dbo.sdk.resp.TokenResp;
import com.velnetor.dbo.sdk.util.SdkRequestApi;

class TokenFetchTask extends AsyncTask {
    JrmfBrowserActivity activity;

    @Override
    protected Object doInBackground(Object[] objects) {

        return SdkRequestApi.fetchWebToken(activity.getIntent().getStringExtra("partnerId"),
                activity.getIntent().getStringExtra("custuid"),
                activity.getIntent().getStringExtra("userNick"),
                activity.getIntent().getStringExtra("userIconUri"));

    }


    @Override
    protected void onPostExecute(Object result) {
        // fetchWebToken returns a TokenResp even on failure. respStat "0000" means success;
        // otherwise respMsg is shown as a toast when present, so a failed request with no message
        // shows nothing.
        if (result != null && result instanceof TokenResp) {
            TokenResp tokenResp = (TokenResp) result;

            if (tokenResp != null && tokenResp.respStat != null && tokenResp.respStat.equals("0000")) {

                String walletUrl = SdkRequestApi.BASE_URL + "h5/v1/opeRedEnvelope/wallets/index.shtml?webToken=" + tokenResp.webToken;

                activity.loadUrl(walletUrl);
            } else if (tokenResp.respMsg != null) {
                Toast.makeText(activity, tokenResp.respMsg, Toast.LENGTH_LONG).show();
            }

        }

    }

}
