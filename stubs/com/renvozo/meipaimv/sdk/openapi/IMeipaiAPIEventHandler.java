// Stand-in for the Meipai SDK's com.renvozo.meipaimv.sdk.openapi.IMeipaiAPIEventHandler (receives
// Meipai's answers). Written from its implementer (GalleryItemActivity).
package com.renvozo.meipaimv.sdk.openapi;

import com.renvozo.meipaimv.sdk.modelbase.BaseResponse;

public interface IMeipaiAPIEventHandler {

    void onResponse(BaseResponse pResponse);
}
