/*
 * A protobuf-lite message with two optional string fields: name as field 1 and address as field 2.
 * Presence is tracked in bitField0_, bit 0x1 for name and 0x2 for address, and only fields whose
 * bit is set are sized and written. Builder copies the instance on write before calling the
 * private setters. dynamicMethod answers the runtime's requests for new instances, visiting and
 * merging, stream parsing and the shared parser.
 */
package com.valnovia.btgps.service.protocol;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class ServerMessage
        extends GeneratedMessageLite<ServerMessage, ServerMessage.Builder> implements ServerMessageOrBuilder {
    /**
     * Shared empty message, made immutable in the static block. It is the Builder's starting point
     * and the parser's prototype.
     */
    private static final ServerMessage DEFAULT_INSTANCE = new ServerMessage();
    private static volatile Parser<ServerMessage> PARSER;
    private String name_ = "";
    private String address_ = "";
    /**
     * Presence bits. A field set to the empty string still counts as present and is written.
     */
    private int bitField0_;

    private ServerMessage() {
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    static {
        DEFAULT_INSTANCE.makeImmutable();
    }

    @Override
    public int getSerializedSize() {
        // -1 means the size is not computed yet; later calls return the cached sum.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField0_ & 0x1) == 1) {
            // computeStringSize counts the tag, the length varint and the UTF-8 bytes, e.g. name
            // "ab" adds 1 + 1 + 2 = 4.
            size = 0 + CodedOutputStream.computeStringSize(1, getName());
        }
        if ((this.bitField0_ & 0x2) == 2) {
            size += CodedOutputStream.computeStringSize(2, getAddress());
        }
        // Unknown fields kept from parsing count toward the size, and writeTo writes them back
        // out.
        size += this.unknownFields.getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    public String getAddress() {
        return this.address_;
    }

    public String getName() {
        return this.name_;
    }

    public boolean hasAddress() {
        return (this.bitField0_ & 0x2) == 2;
    }

    public boolean hasName() {
        return (this.bitField0_ & 0x1) == 1;
    }

    /**
     * Rejects null. Any other value, even an empty string, marks the field present.
     */
    private void setAddress(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.bitField0_ |= 2;
        this.address_ = value;
    }

    private void setName(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.bitField0_ |= 1;
        this.name_ = value;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in field-number order, name before address, followed by any unknown
        // fields.
        if ((this.bitField0_ & 0x1) == 1) {
            output.writeString(1, getName());
        }
        if ((this.bitField0_ & 0x2) == 2) {
            output.writeString(2, getAddress());
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new ServerMessage();
            case IS_INITIALIZED:
                // A non-null result tells the runtime the message is initialized, since there are
                // no required fields to check.
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;

                ServerMessage other = (ServerMessage) arg1;
                this.name_ = visitor.visitString(hasName(), this.name_, other.hasName(), other.name_);

                this.address_ = visitor.visitString(hasAddress(), this.address_, other.hasAddress(), other.address_);
                // Only a merge ORs in the other message's presence bits; other visitors leave
                // bitField0_ unchanged.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= other.bitField0_;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        // A tag is the field number shifted left three bits plus wire type 2 for
                        // length-delimited data. So field 1 gives 10, field 2 gives 18, and 0
                        // marks the end of input.
                        switch (tag) {
                            case 0:
                                done = true;

                                break;
                            case 10: {
                                String s = input.readString();

                                this.bitField0_ |= 0x1;
                                this.name_ = s;

                                break;
                            }
                            case 18: {
                                String s = input.readString();

                                this.bitField0_ |= 0x2;
                                this.address_ = s;

                                break;
                            }
                            default:
                                // Unrecognized tags are kept as unknown fields. Parsing stops when
                                // parseUnknownField returns false.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors are rethrown unchecked, with the partly filled message
                        // attached.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            // After a stream merge, control falls through to here and the default instance is
            // returned.
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked locking on the class creates one parser lazily. PARSER is
                // volatile, so other threads see it fully built.
                if (PARSER == null) {
                    synchronized (ServerMessage.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder
            extends GeneratedMessageLite.Builder<ServerMessage, Builder>
            implements ServerMessageOrBuilder {
        private Builder() {
            super(ServerMessage.DEFAULT_INSTANCE);
        }

        /**
         * copyOnWrite gives the builder its own instance before the first change, so the shared
         * default instance is never modified.
         */
        public Builder setName(String value) {
            copyOnWrite();
            ((ServerMessage) this.instance).setName(value);
            return this;
        }

        public Builder setAddress(String value) {
            copyOnWrite();
            ((ServerMessage) this.instance).setAddress(value);
            return this;
        }
    }
}
