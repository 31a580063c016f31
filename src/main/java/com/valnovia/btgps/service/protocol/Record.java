/*
 * Holds one protobuf-lite record with six optional fields: code, offset, sequence, timestamp, a
 * CommandType and a byte payload. Unlike the other messages here it can be built: newBuilder turns
 * DEFAULT_INSTANCE into a Builder whose setters call copyOnWrite and then the private setters,
 * which store the value and set its bit in bitField0_. writeTo and getSerializedSize emit only
 * fields whose bits are set, and parseFrom reads a whole record from an InputStream through
 * dynamicMethod. The type is kept as a raw number, so getType translates it and falls back when it
 * is unknown.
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
import java.io.InputStream;

public final class Record extends
        com.google.protobuf.GeneratedMessageLite<
                Record, Record.Builder> implements
        RecordOrBuilder {
    private Record() {
        payload_ = ByteString.EMPTY;
    }

    /**
     * Bits 0x01 to 0x20 mark code, offset, sequence, timestamp, type and payload as present, in
     * field-number order.
     */
    private int bitField0_;
    /**
     * Has no setter in this class; it is filled only by parsing or merging.
     */
    private int code_;

    public boolean hasCode() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    private long offset_;

    public boolean hasOffset() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    private void setOffset(long value) {
        bitField0_ |= 0x00000002;
        offset_ = value;
    }

    private int sequence_;

    public boolean hasSequence() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    private void setSequence(int value) {
        bitField0_ |= 0x00000004;
        sequence_ = value;
    }

    private long timestamp_;

    public long getTimestamp() {
        return timestamp_;
    }

    public boolean hasTimestamp() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    private void setTimestamp(long value) {
        bitField0_ |= 0x00000008;
        timestamp_ = value;
    }

    /**
     * Stored as the enum's number rather than the constant, so parsing and writing work on plain
     * ints.
     */
    private int type_;

    public CommandType getType() {
        // Unknown numbers fall back to DUMMY, which is also what 0, the unset value, maps to;
        // hasType separates a real DUMMY from a missing type, and e.g. type_ 4 gives SIMPLE.
        CommandType result = CommandType.forNumber(type_);
        return result == null ? CommandType.DUMMY : result;
    }

    public boolean hasType() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
    }

    private void setType(CommandType value) {
        // Null is refused before the bit is set, so a failed call leaves the record unchanged;
        // setPayload below does the same.
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        type_ = value.getNumber();
    }

    private ByteString payload_;

    public ByteString getPayload() {
        return payload_;
    }

    public boolean hasPayload() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
    }

    private void setPayload(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        }
        bitField0_ |= 0x00000020;
        payload_ = value;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeInt32(1, code_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            // writeInt64 and writeInt32 use plain varints, so a negative offset, sequence or
            // timestamp takes ten bytes.
            output.writeInt64(2, offset_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeInt32(3, sequence_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            output.writeInt64(4, timestamp_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            // writeEnum writes type_ as a varint, the same encoding readEnum expects when parsing.
            output.writeEnum(5, type_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            output.writeBytes(6, payload_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // Cached in memoizedSerializedSize with -1 meaning not computed; each branch mirrors the
        // matching test in writeTo.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += CodedOutputStream
                    .computeInt32Size(1, code_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream
                    .computeInt64Size(2, offset_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += CodedOutputStream
                    .computeInt32Size(3, sequence_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += CodedOutputStream
                    .computeInt64Size(4, timestamp_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            size += CodedOutputStream
                    .computeEnumSize(5, type_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            size += CodedOutputStream
                    .computeBytesSize(6, payload_);
        }
        size += unknownFields.getSerializedSize();
        return memoizedSerializedSize = size;
    }

    /**
     * Reads the record from the stream up to its end; malformed bytes raise
     * InvalidProtocolBufferException.
     */
    public static Record parseFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static Builder newBuilder() {
        // Starts from DEFAULT_INSTANCE, so every field begins unset and the first setter call
        // copies it before writing.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Record, Builder> implements
            RecordOrBuilder {
        // Construct using com.valnovia.btgps.service.protocol.Record.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setSequence(int value) {
            // copyOnWrite ensures the instance being changed is not one already returned by
            // build(), so records built earlier stay unchanged.
            copyOnWrite();
            instance.setSequence(value);
            return this;
        }

        public Builder setOffset(long value) {
            copyOnWrite();
            instance.setOffset(value);
            return this;
        }

        public Builder setTimestamp(long value) {
            copyOnWrite();
            instance.setTimestamp(value);
            return this;
        }

        public Builder setType(CommandType value) {
            copyOnWrite();
            instance.setType(value);
            return this;
        }

        public Builder setPayload(ByteString value) {
            copyOnWrite();
            instance.setPayload(value);
            return this;
        }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Record();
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
            case VISIT: {
                GeneratedMessageLite.Visitor visitor =
                        (GeneratedMessageLite.Visitor) arg0;
                Record other = (Record) arg1;
                // Copies or merges each of the six fields from other through the visitor; other's
                // bits are ORed in only for a merge, so its set fields count as set here
                // afterwards.
                code_ = visitor.visitInt(
                        hasCode(), code_,
                        other.hasCode(), other.code_);
                offset_ = visitor.visitLong(
                        hasOffset(), offset_,
                        other.hasOffset(), other.offset_);
                sequence_ = visitor.visitInt(
                        hasSequence(), sequence_,
                        other.hasSequence(), other.sequence_);
                timestamp_ = visitor.visitLong(
                        hasTimestamp(), timestamp_,
                        other.hasTimestamp(), other.timestamp_);
                type_ = visitor.visitInt(
                        hasType(), type_,
                        other.hasType(), other.type_);
                payload_ = visitor.visitByteString(
                        hasPayload(), payload_,
                        other.hasPayload(), other.payload_);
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
                        // Tags 8, 16, 24, 32 and 40 are fields 1 to 5 as varints (field << 3, wire
                        // type 0), and 50 is field 6, the payload, length-delimited (6 << 3 | 2).
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Tags not listed are kept via parseUnknownField; false from it
                                // ends the loop, as does tag 0 at end of input.
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                            case 8: {
                                bitField0_ |= 0x00000001;
                                code_ = input.readInt32();
                                break;
                            }
                            case 16: {
                                bitField0_ |= 0x00000002;
                                offset_ = input.readInt64();
                                break;
                            }
                            case 24: {
                                bitField0_ |= 0x00000004;
                                sequence_ = input.readInt32();
                                break;
                            }
                            case 32: {
                                bitField0_ |= 0x00000008;
                                timestamp_ = input.readInt64();
                                break;
                            }
                            case 40: {
                                int value = input.readEnum();
                                // An enum number with no constant, e.g. 11, is kept as unknown
                                // varint field 5 instead of in type_, so hasType stays false yet
                                // the number is written back out through unknownFields.
                                if (CommandType.forNumber(value) == null) {
                                    super.mergeVarintField(5, value);
                                } else {
                                    bitField0_ |= 0x00000010;
                                    type_ = value;
                                }
                                break;
                            }
                            case 50: {
                                // As with every case here, a repeated tag replaces the earlier
                                // value.
                                bitField0_ |= 0x00000020;
                                payload_ = input.readBytes();
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Wrapped because dynamicMethod declares no checked exceptions; the partly
                    // read record travels with the error.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new InvalidProtocolBufferException(
                                    e.getMessage()).setUnfinishedMessage(this));
                }
            }
            // Also the target of the fall-through from MERGE_FROM_STREAM after a full read, which
            // returns DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking: the volatile PARSER is read once without the lock and
                // again inside it, so only one parser is created.
                Parser<Record> parser = PARSER;
                if (parser == null) {
                    synchronized (Record.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<Record>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final Record DEFAULT_INSTANCE;
    static {
        // Frozen before publication because newBuilder, the parser and each Builder start from
        // this shared instance.
        Record defaultInstance = new Record();
        defaultInstance.makeImmutable();
        DEFAULT_INSTANCE = defaultInstance;
    }

    private static volatile Parser<Record> PARSER;
}
