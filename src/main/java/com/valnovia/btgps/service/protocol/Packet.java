/*
 * Carries six optional fields, three strings (title, source, note), two byte blocks (data, extra)
 * and one int (count), as a protobuf-lite message read from a ByteString. Each field has its own
 * bit in bitField0_, set only when the field is parsed or merged in, and writeTo and
 * getSerializedSize emit a field only when its bit is set, in field-number order 1 to 6.
 * dynamicMethod answers the base class's requests for new instances, builders, merges, stream
 * parsing and the shared parser, all seeded from the immutable DEFAULT_INSTANCE.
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

public final class Packet extends
        com.google.protobuf.GeneratedMessageLite<
                Packet, Packet.Builder> implements
        PacketOrBuilder {
    private Packet() {
        // Defaults are empty strings and ByteString.EMPTY rather than null, so every getter
        // returns a usable value even when its has method is false.
        title_ = "";
        source_ = "";
        data_ = ByteString.EMPTY;
        extra_ = ByteString.EMPTY;
        note_ = "";
    }

    /**
     * Bits 0x01 to 0x20 track title, source, data, extra, note and count in that order; e.g. a
     * packet with only data and count holds 0x04 | 0x20 = 0x24.
     */
    private int bitField0_;
    private String title_;

    public String getTitle() {
        return title_;
    }

    public boolean hasTitle() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    private String source_;

    public String getSource() {
        return source_;
    }

    public boolean hasSource() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    private ByteString data_;

    public ByteString getData() {
        return data_;
    }

    public boolean hasData() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    private ByteString extra_;

    public ByteString getExtra() {
        return extra_;
    }

    public boolean hasExtra() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    private String note_;

    public String getNote() {
        return note_;
    }

    public boolean hasNote() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
    }

    /**
     * Stays 0 when absent; only hasCount tells a received 0 from a missing count.
     */
    private int count_;

    public int getCount() {
        return count_;
    }

    public boolean hasCount() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // A field whose bit is set is written even if its value equals the default, so a present
        // empty title still costs two bytes: tag 10 and length 0.
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeString(1, getTitle());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeString(2, getSource());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeBytes(3, data_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            output.writeBytes(4, extra_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            output.writeString(5, getNote());
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            // writeInt32 writes a negative count as a ten-byte varint, which computeInt32Size
            // counts the same way.
            output.writeInt32(6, count_);
        }
        // Unknown fields kept from parsing are appended after the known ones.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // Cached in memoizedSerializedSize with -1 meaning not yet computed; each test below must
        // match the one in writeTo or the size would disagree with the bytes written.
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += CodedOutputStream
                    .computeStringSize(1, getTitle());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream
                    .computeStringSize(2, getSource());
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += CodedOutputStream
                    .computeBytesSize(3, data_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += CodedOutputStream
                    .computeBytesSize(4, extra_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            size += CodedOutputStream
                    .computeStringSize(5, getNote());
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            size += CodedOutputStream
                    .computeInt32Size(6, count_);
        }
        size += unknownFields.getSerializedSize();
        return memoizedSerializedSize = size;
    }

    /**
     * Parses a whole Packet from data; malformed bytes raise InvalidProtocolBufferException.
     */
    public static Packet parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Packet, Builder> implements
            PacketOrBuilder {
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
                return new Packet();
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
                Packet other = (Packet) arg1;
                // Under a merge visitor each field present in other replaces ours and other's bits
                // are then ORed in; other visitors leave bitField0_ as it was.
                title_ = visitor.visitString(
                        hasTitle(), title_,
                        other.hasTitle(), other.title_);
                source_ = visitor.visitString(
                        hasSource(), source_,
                        other.hasSource(), other.source_);
                data_ = visitor.visitByteString(
                        hasData(), data_,
                        other.hasData(), other.data_);
                extra_ = visitor.visitByteString(
                        hasExtra(), extra_,
                        other.hasExtra(), other.extra_);
                note_ = visitor.visitString(
                        hasNote(), note_,
                        other.hasNote(), other.note_);
                count_ = visitor.visitInt(
                        hasCount(), count_,
                        other.hasCount(), other.count_);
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
                        // Tags are the field number shifted left by three plus the wire type: 10,
                        // 18, 26, 34 and 42 are fields 1 to 5 length-delimited (type 2), and 48 is
                        // field 6 as a varint (6 << 3 | 0).
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // The default branch sits before the numbered cases, but Java still
                            // matches those first; an unlisted tag is stored via
                            // parseUnknownField, and false from it ends the loop.
                            default: {
                                if (!parseUnknownField(tag, input)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                // A repeated tag overwrites the earlier value, so the last
                                // occurrence of any field wins.
                                String s = input.readString();
                                bitField0_ |= 0x00000001;
                                title_ = s;
                                break;
                            }
                            case 18: {
                                String s = input.readString();
                                bitField0_ |= 0x00000002;
                                source_ = s;
                                break;
                            }
                            case 26: {
                                bitField0_ |= 0x00000004;
                                data_ = input.readBytes();
                                break;
                            }
                            case 34: {
                                bitField0_ |= 0x00000008;
                                extra_ = input.readBytes();
                                break;
                            }
                            case 42: {
                                String s = input.readString();
                                bitField0_ |= 0x00000010;
                                note_ = s;
                                break;
                            }
                            case 48: {
                                bitField0_ |= 0x00000020;
                                count_ = input.readInt32();
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Errors leave as RuntimeException because dynamicMethod has no throws clause;
                    // the partly filled message goes with them.
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(
                            new InvalidProtocolBufferException(
                                    e.getMessage()).setUnfinishedMessage(this));
                }
            }
            // MERGE_FROM_STREAM has no return of its own and falls into this case after its loop,
            // returning DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Created lazily once under the class lock; the volatile read lets later calls
                // skip the lock.
                Parser<Packet> parser = PARSER;
                if (parser == null) {
                    synchronized (Packet.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<Packet>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final Packet DEFAULT_INSTANCE;
    static {
        // Made immutable before it is published, since each Builder and the parser start from it.
        Packet defaultInstance = new Packet();
        defaultInstance.makeImmutable();
        DEFAULT_INSTANCE = defaultInstance;
    }

    private static volatile Parser<Packet> PARSER;
}
