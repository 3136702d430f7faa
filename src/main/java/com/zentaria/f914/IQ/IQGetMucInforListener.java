/*
 * Success callback that writes the received IQ's XML to the log under an
 * IQResultListener_MucInfor_ prefix. The room name given at construction is kept in mucName, but
 * onSuccess reads only the packet.
 */
package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.SuccessCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IQGetMucInforListener implements SuccessCallback<org.jivesoftware.smack.packet.IQ> {

    public static final Logger logger = LoggerFactory.getLogger(IQGetMucInforListener.class);

    private String mucName;
    public IQGetMucInforListener(String mucName) {
        this.mucName = mucName;
    }

    @Override
    public void onSuccess(IQ packet) {

        logger.info("IQResultListener_MucInfor_" + packet.toXML() + "\n");
    }

}
