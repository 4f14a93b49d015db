/*
 * Error callback that keeps the document and share request id of an upload and records the
 * reported error message so it can be read back later.
 */
package com.renteren.clarisketch.account;

import com.renteren.clarisketch.media.DocumentStore;
import com.renteren.language.ErrorCallback;

public class UploadRetry implements ErrorCallback {

    private DocumentStore document;
    private int shareRequestId;
    private String error;

    public UploadRetry(DocumentStore document, int shareRequestId){
        this.shareRequestId=shareRequestId;
        this.document=document;
    }

    public int getShareRequestId(){
        return shareRequestId;
    }

    @Override
    public void onError(String aError) {
        // Each call overwrites the earlier message.
        error=aError;
    }

    public DocumentStore getDocument() {
        return document;
    }

    public String getError() {
        return error;
    }
}
