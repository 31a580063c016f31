/*
 * Declares nothing beyond MessageLiteOrBuilder; Identity and its Builder both implement it.
 */
package com.valnovia.btgps.service.protocol;

import com.google.protobuf.MessageLiteOrBuilder;

public interface IdentityOrBuilder extends
        MessageLiteOrBuilder {
}
