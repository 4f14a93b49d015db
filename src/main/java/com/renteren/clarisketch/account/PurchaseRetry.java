package com.renteren.clarisketch.account;

import com.renteren.clarisketch.media.DocumentStore;
import com.renteren.language.ErrorCallback;

public class PurchaseRetry implements ErrorCallback {

    private DocumentStore product;
    private int count;
    private String error;

    public PurchaseRetry(DocumentStore product, int count){
        this.count=count;
        this.product=product;
    }

    public int getCount(){
        return count;
    }

    @Override
    public void onError(String aError) {
        error=aError;
    }

    public DocumentStore getProduct() {
        return product;
    }

    public String getError() {
        return error;
    }
}
