// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest (a share
// sent to Meipai). Written from its caller (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.modelmsg;

public class MeipaiSendMessageRequest {

    private MeipaiMessage mMessage;
    private String mTransaction;
    private int mScene;

    public void setMessage(MeipaiMessage pMessage) {
        mMessage = pMessage;
    }

    public MeipaiMessage getMessage() {
        return mMessage;
    }

    public void setTransaction(String pTransaction) {
        mTransaction = pTransaction;
    }

    public String getTransaction() {
        return mTransaction;
    }

    public void setScene(int pScene) {
        mScene = pScene;
    }

    public int getScene() {
        return mScene;
    }
}
