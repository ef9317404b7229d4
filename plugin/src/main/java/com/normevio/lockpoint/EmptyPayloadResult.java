/*
 * A REST result that carries only a message; its payload is always the EmptyPayload.EMPTY
 * constant.
 */
package com.normevio.lockpoint;

import com.normevio.lockpoint.rest.transport.EmptyPayload;
import com.normevio.lockpoint.rest.transport.RestResultWithPayload;

public final class EmptyPayloadResult extends RestResultWithPayload<EmptyPayload> {

    public EmptyPayloadResult(String message) {
        super(EmptyPayload.EMPTY, message);
    }
}
