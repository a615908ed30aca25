/*
 * Checked SDK exception whose message constructor also logs the message through Logger.
 */
package com.dalrorix.sdk;

import com.dalrorix.jpct.Logger;

public class DalroRixException extends Exception {

    DalroRixException(String message) {
        super(message);
        Logger.log(message, 1);
    }

    DalroRixException() {
        super();
    }
}
