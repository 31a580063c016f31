/*
 * Holds one optional string field, name, as a protobuf-lite message that is read from a ByteString
 * and can be written back out. A bit in bitField0_ records whether name was present, and only then
 * is field 1 written or counted in the size. Parsing, merging and builder creation go through
 * dynamicMethod, which the GeneratedMessageLite base calls with a MethodToInvoke, and all start
 * from the immutable DEFAULT_INSTANCE. Unknown fields read from input are kept and written after
 * name.
 */
package com.valnovia.btgps.service.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class Identity extends
        com.google.protobuf.GeneratedMessageLite<
                Identity, Identity.Builder> implements
        IdentityOrBuilder {
    private Identity() {
        // Starts name at the empty string so getName does not return null when the field was
        // absent.
        name_ = "";
    }

    /**
     * Bit 0x1 is set when name was parsed or merged in; hasName tests it.
     */
    private int bitField0_;
    private String name_;

    public String getName() {
        return name_;
    }

    public boolean hasName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Field 1 is written only when its bit is set, so an absent name produces no bytes;
        // getSerializedSize must use the same test.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeString(1, getName());
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // The size is cached in memoizedSerializedSize, where -1 means not yet computed.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += CodedOutputStream
                    .computeStringSize(1, getName());
        }
        size += unknownFields.getSerializedSize();
        return memoizedSerializedSize = size;
    }

    public static Identity parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Identity, Builder> implements
            IdentityOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Identity();
            }
            case IS_INITIALIZED: {
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                return null;
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            // Copies or merges name from other through the visitor; only a merge ORs other's bits
            // in, so a name set in other counts as set here afterwards.
            case VISIT: {
                GeneratedMessageLite.Visitor visitor =
                        (GeneratedMessageLite.Visitor) arg0;
                Identity other = (Identity) arg1;
                name_ = visitor.visitString(
                        hasName(), name_,
                        other.hasName(), other.name_);
                if (visitor == GeneratedMessageLite.MergeFromVisitor
                        .INSTANCE) {
                    bitField0_ |= other.bitField0_;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input =
                        (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg1;
                try {
                    boolean done = false;
                    while (!done) {
                        // readTag returns 0 at the end of input, which ends the loop; tag 10 is
                        // field 1 with wire type 2 (1 << 3 | 2), the length-delimited string.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Any other tag is kept as an unknown field; a false result, as
                                // for an end-group tag, stops reading.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                String s = input.readString();
                                bitField0_ |= 0x00000001;
                                name_ = s;
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // dynamicMethod declares no checked exception, so parse errors leave wrapped
                    // in a RuntimeException with the partly read message attached.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new InvalidProtocolBufferException(
                                    e.getMessage()).setUnfinishedMessage(this));
                }
            }
            // Reached by falling through from MERGE_FROM_STREAM once its loop ends, which is why
            // fallthrough warnings are suppressed.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking on the volatile PARSER creates one shared parser the
                // first time it is asked for.
                Parser<Identity> parser = PARSER;
                if (parser == null) {
                    synchronized (Identity.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<Identity>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final Identity DEFAULT_INSTANCE;
    static {
        // Built once and frozen by makeImmutable; it is the prototype handed to parseFrom and to
        // each Builder.
        Identity defaultInstance = new Identity();
        defaultInstance.makeImmutable();
        DEFAULT_INSTANCE = defaultInstance;
    }

    private static volatile Parser<Identity> PARSER;
}
