package com.lormerix.attachit.confluence.util;

import java.io.Serializable;

/**
 * A message to the user, held as its i18n key.
 */
public class AttachitMessage implements Serializable {

    private String messageKey;

    public AttachitMessage(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

}
