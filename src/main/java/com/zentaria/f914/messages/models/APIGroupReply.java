/*
 * Bean pairing a reply's integer result code with its nested APIGroupResult through plain getters
 * and setters. toString renders both fields and embeds the result's own toString output.
 */
package com.zentaria.f914.messages.models;

public class APIGroupReply {
    private int resultCode;
    private APIGroupResult result;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public APIGroupResult getResult() {
        return result;
    }

    public void setResult(APIGroupResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "APIGroupReply{" +
                "resultCode=" + resultCode +
                ", result=" + result +
                '}';
    }
}
