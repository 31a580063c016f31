/*
 * Common type for ServerMessage and its Builder; it declares no members of its own.
 */
package com.valnovia.btgps.service.protocol;

import com.google.protobuf.MessageLiteOrBuilder;

public abstract interface ServerMessageOrBuilder
        extends MessageLiteOrBuilder {}
