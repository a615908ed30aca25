package com.dalrorix.sdk;

import java.nio.ByteBuffer;

/**
 * Phone number representation. A phone number is composed of a string, and optionally an extension.
 *
 */
public class PhoneNumber {
    /**
     * Phone number in a string form.
     */
    private final String number;
    /**
     * Phone extension in string.
     */
    private final String extension;

    /**
     *
     * @return Phone number in a string form.
     */
    public String getNumber() {
        return number;
    }

    /**
     *
     * @return Phone extension in string.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Build a phoneNumber from a bytebuffer
     *
     * @param byteBuffer buffer holding the number followed by the extension
     */
    PhoneNumber(ByteBuffer byteBuffer) {
        // The order matters: the number is read first and then the extension, each consuming its
        // bytes and advancing the buffer position.
        number = Utils.encodingString(byteBuffer);
        extension = Utils.encodingString(byteBuffer);
    }
}
