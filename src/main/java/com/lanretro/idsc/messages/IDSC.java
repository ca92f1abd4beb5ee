/*
 * Defines five protocol-buffer message types (Login, Vault, Token, IdscCookie and ACLConsts). Each
 * has an immutable message class, a mutable Builder and a read-only OrBuilder interface that both
 * of them implement. Bytes become messages through each static PARSER, whose parsing constructor
 * reads tags until the input ends. Messages become bytes through writeTo, which emits only fields
 * whose presence bit is set. Builders collect values and presence bits, and buildPartial copies
 * them into a new message. IDSC's static block at the end fills the descriptors and accessor
 * tables that every getDescriptor and internalGetFieldAccessorTable reads, so it must run before
 * reflection touches any of these types.
 */
package com.lanretro.idsc.messages;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the five message types and the descriptor state they share. Everything is reached through
 * static members and nested types, so callers never need an IDSC instance.
 */
public final class IDSC {

    /**
     * The body is empty, so a registry passed here comes back exactly as it was given.
     */
    public static void registerAllExtensions(
        ExtensionRegistry registry) {
    }

    /**
     * Read-only view shared by Login and Login.Builder, so code that only reads can accept either.
     * Fields 1 to 7 hold raw bytes and fields 11 to 17 hold text under similar names. Fields 8 to
     * 10 are unsigned 32-bit wire values exposed as Java int, so a wire value of 2^31 or more
     * reads back as a negative number.
     */
    public interface LoginOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.lanretro.idsc.messages.Login)
        com.google.protobuf.MessageOrBuilder {

        /**
         * optional bytes internalKey = 1;
         */
        boolean hasInternalKey();

        /**
         * optional bytes internalKey = 1;
         */
        ByteString getInternalKey();

        /**
         * optional bytes siteName = 2;
         */
        boolean hasSiteName();

        /**
         * optional bytes siteName = 2;
         */
        ByteString getSiteName();

        /**
         * optional bytes userName = 3;
         */
        boolean hasUserName();

        /**
         * optional bytes userName = 3;
         */
        ByteString getUserName();

        /**
         * optional bytes password = 4;
         */
        boolean hasPassword();

        /**
         * optional bytes password = 4;
         */
        ByteString getPassword();

        /**
         * optional bytes url = 5;
         */
        boolean hasUrl();

        /**
         * optional bytes url = 5;
         */
        ByteString getUrl();

        /**
         * optional bytes favIcon = 6;
         */
        boolean hasFavIcon();

        /**
         * optional bytes favIcon = 6;
         */
        ByteString getFavIcon();

        /**
         * optional bytes folder = 7;
         */
        boolean hasFolder();

        /**
         * optional bytes folder = 7;
         */
        ByteString getFolder();

        /**
         * optional uint32 secure = 8;
         */
        boolean hasSecure();

        /**
         * optional uint32 secure = 8;
         */
        int getSecure();

        /**
         * optional uint32 auto_fill = 9;
         */
        boolean hasAutoFill();

        /**
         * optional uint32 auto_fill = 9;
         */
        int getAutoFill();

        /**
         * optional uint32 auto_submit = 10;
         */
        boolean hasAutoSubmit();

        /**
         * optional uint32 auto_submit = 10;
         */
        int getAutoSubmit();

        /**
         * optional string internalKeyStr = 11;
         */
        boolean hasInternalKeyStr();

        /**
         * optional string internalKeyStr = 11;
         */
        String getInternalKeyStr();

        /**
         * optional string internalKeyStr = 11;
         */
        ByteString
        getInternalKeyStrBytes();

        /**
         * optional string siteNameStr = 12;
         */
        boolean hasSiteNameStr();

        /**
         * optional string siteNameStr = 12;
         */
        String getSiteNameStr();

        /**
         * optional string siteNameStr = 12;
         */
        ByteString
        getSiteNameStrBytes();

        /**
         * optional string userNameStr = 13;
         */
        boolean hasUserNameStr();

        /**
         * optional string userNameStr = 13;
         */
        String getUserNameStr();

        /**
         * optional string userNameStr = 13;
         */
        ByteString
        getUserNameStrBytes();

        /**
         * optional string passwordStr = 14;
         */
        boolean hasPasswordStr();

        /**
         * optional string passwordStr = 14;
         */
        String getPasswordStr();

        /**
         * optional string passwordStr = 14;
         */
        ByteString
        getPasswordStrBytes();

        /**
         * optional string urlStr = 15;
         */
        boolean hasUrlStr();

        /**
         * optional string urlStr = 15;
         */
        String getUrlStr();

        /**
         * optional string urlStr = 15;
         */
        ByteString
        getUrlStrBytes();

        /**
         * optional string favIconStr = 16;
         */
        boolean hasFavIconStr();

        /**
         * optional string favIconStr = 16;
         */
        String getFavIconStr();

        /**
         * optional string favIconStr = 16;
         */
        ByteString
        getFavIconStrBytes();

        /**
         * optional string folderStr = 17;
         */
        boolean hasFolderStr();

        /**
         * optional string folderStr = 17;
         */
        String getFolderStr();

        /**
         * optional string folderStr = 17;
         */
        ByteString
        getFolderStrBytes();
    }

    /**
     * Protobuf type {@code com.lanretro.idsc.messages.Login}
     */
    public static final class Login extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:com.lanretro.idsc.messages.Login)
        LoginOrBuilder {

        // Use Login.newBuilder() to construct.
        public Login(GeneratedMessage.Builder<?> builder) {
            // Called from Builder.buildPartial, which fills in the field values and presence bits
            // right after this returns. Only the unknown fields are taken from the builder here.
            // Tags this type does not declare therefore survive a round trip through a builder.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Builds the shared default instance in the static block at the end of Login. The fields
         * stay null until initFields runs straight afterwards, and the unknown-field set is the
         * library's shared empty one.
         */
        public Login(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Shared empty Login: no presence bits set, bytes fields EMPTY, numbers 0 and text fields
         * "". Builder.mergeFrom compares against it by identity to skip work. The builder's clear
         * methods for bytes and text fields read their reset values from it.
         */
        public static final Login defaultInstance;

        public static Login getDefaultInstance() {
            return defaultInstance;
        }

        public Login getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Holds tags the parser did not map to a declared field. writeTo and getSerializedSize
         * write them back unchanged after the known fields.
         */
        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public Login(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // Defaults must be in place before the loop. Any field absent from the input keeps the
            // value set here, and its presence bit stays clear.
            initFields();
            // Collects every unrecognised field in the order met; it is turned into the final
            // immutable set in the finally block below.
            UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 when the input, or the length limit set by an enclosing
                    // readMessage, is used up. Otherwise the tag is field number times 8 plus wire
                    // type: 10 = 1×8 + 2 means field 1, length-delimited.
                    int tag = input.readTag();
                    switch (tag) {
                        // End of input is the normal way out of the loop. A message with no fields
                        // at all reads tag 0 at once and keeps every default from initFields.
                        case 0:
                            done = true;
                            break;
                        // Tags not listed below land here even though this label is written first,
                        // because Java matches case labels whatever their order. parseUnknownField
                        // stores the field in unknownFields. It returns false on an end-group tag,
                        // which also ends the loop.
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Each case sets the field's presence bit and then reads the value. If the
                        // same tag appears twice, the second read overwrites the first, so the
                        // last occurrence wins.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            internalKey_ = input.readBytes();
                            break;
                        }
                        // 18 = 2×8 + 2: field 2, length-delimited, read as raw bytes with bit 0x2.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            siteName_ = input.readBytes();
                            break;
                        }
                        // 26 = 3×8 + 2: field 3 with bit 0x4. Bits run one below the field number,
                        // so field n uses mask 1 << (n−1).
                        case 26: {
                            bitField0_ |= 0x00000004;
                            userName_ = input.readBytes();
                            break;
                        }
                        case 34: {
                            bitField0_ |= 0x00000008;
                            password_ = input.readBytes();
                            break;
                        }
                        case 42: {
                            bitField0_ |= 0x00000010;
                            url_ = input.readBytes();
                            break;
                        }
                        case 50: {
                            bitField0_ |= 0x00000020;
                            favIcon_ = input.readBytes();
                            break;
                        }
                        case 58: {
                            bitField0_ |= 0x00000040;
                            folder_ = input.readBytes();
                            break;
                        }
                        // 64 = 8×8 + 0: field 8 as a varint. readUInt32 keeps only the low 32
                        // bits, so a wire value of 4294967295 is stored as −1 in secure_.
                        case 64: {
                            bitField0_ |= 0x00000080;
                            secure_ = input.readUInt32();
                            break;
                        }
                        // 72 = 9×8 + 0: field 9 as a varint, bit 0x100 (1 << 8).
                        case 72: {
                            bitField0_ |= 0x00000100;
                            autoFill_ = input.readUInt32();
                            break;
                        }
                        // 80 = 10×8 + 0: field 10 as a varint, bit 0x200 (1 << 9).
                        case 80: {
                            bitField0_ |= 0x00000200;
                            autoSubmit_ = input.readUInt32();
                            break;
                        }
                        // Text fields 11 to 17 are read as raw bytes, not decoded, so invalid
                        // UTF-8 does not fail the parse. Decoding waits until getInternalKeyStr or
                        // another text getter is first called.
                        case 90: {
                            bitField0_ |= 0x00000400;
                            internalKeyStr_ = input.readBytes();
                            break;
                        }
                        case 98: {
                            bitField0_ |= 0x00000800;
                            siteNameStr_ = input.readBytes();
                            break;
                        }
                        case 106: {
                            bitField0_ |= 0x00001000;
                            userNameStr_ = input.readBytes();
                            break;
                        }
                        case 114: {
                            bitField0_ |= 0x00002000;
                            passwordStr_ = input.readBytes();
                            break;
                        }
                        case 122: {
                            bitField0_ |= 0x00004000;
                            urlStr_ = input.readBytes();
                            break;
                        }
                        // Field numbers above 15 need a two-byte tag. 130 = 16×8 + 2 is encoded on
                        // the wire as the varint bytes 0x82 0x01, which readTag turns back into
                        // 130.
                        case 130: {
                            bitField0_ |= 0x00008000;
                            favIconStr_ = input.readBytes();
                            break;
                        }
                        // 138 = 17×8 + 2: the last declared field, with bit 0x10000 (1 << 16).
                        case 138: {
                            bitField0_ |= 0x00010000;
                            folderStr_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches this partly filled message to the exception. Builder.mergeFrom can then
                // keep the fields that were read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Stream errors are rewrapped so that failures from this constructor arrive as
                // InvalidProtocolBufferException, again with the unfinished message attached.
                throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike. The unfinished message attached above is
                // this same object, so it also carries the unknown fields read so far.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            // Returns the static descriptor filled by IDSC's static block. The first call loads
            // IDSC if it has not loaded yet, which runs that block.
            return IDSC.getLoginDescriptor();
        }

        public FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized pairs the names listed in IDSC's static block with
            // Login and Builder methods; for example, "InternalKey" is paired with getInternalKey,
            // hasInternalKey and setInternalKey. Renaming any of those methods breaks reflective
            // access. The break shows up only when the table is first used.
            return IDSC.getLoginFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    Login.class, Builder.class);
        }

        /**
         * Used by every static parseFrom overload and by Vault to read nested entries.
         * parsePartialFrom runs the parsing constructor with no required-field check. The
         * AbstractParser parseFrom methods add that check, and for Login it always passes because
         * isInitialized returns true.
         */
        public static Parser<Login> PARSER =
            new AbstractParser<Login>() {

                public Login parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                    // Each call builds a new Login. Parsed messages never share field state with
                    // one another.
                    return new Login(input, extensionRegistry);
                }
            };

        @Override
        public Parser<Login> getParserForType() {
            return PARSER;
        }

        /**
         * One presence bit per field, with field n at bit n−1: field 1 is 0x1, field 8 is 0x80 and
         * field 17 is 0x10000. A field whose bit is set is written even if its value equals the
         * default. A field whose bit is clear is left out.
         */
        private int bitField0_;
        /**
         * The field numbers here match the parser's tag arithmetic. Field 1 with wire type 2 gives
         * tag 1×8 + 2 = 10.
         */
        public static final int INTERNALKEY_FIELD_NUMBER = 1;
        private ByteString internalKey_;

        /**
         * optional bytes internalKey = 1;
         */
        public boolean hasInternalKey() {
            // True only when field 1 came from the input or was set on a builder. getInternalKey
            // returns EMPTY when the field is absent, so this is the only way to tell an absent
            // key from an empty one.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * optional bytes internalKey = 1;
         */
        public ByteString getInternalKey() {
            // Returns the stored ByteString itself. ByteString is immutable, so callers cannot
            // change the message through the returned value.
            return internalKey_;
        }

        public static final int SITENAME_FIELD_NUMBER = 2;
        private ByteString siteName_;

        /**
         * optional bytes siteName = 2;
         */
        public boolean hasSiteName() {
            // Mask 0x2 is bit 1 and belongs to field 2. Only the parser and buildPartial set it on
            // a message.
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * optional bytes siteName = 2;
         */
        public ByteString getSiteName() {
            // Returns EMPTY, not null, when siteName was never set; initFields guarantees a
            // non-null value.
            return siteName_;
        }

        public static final int USERNAME_FIELD_NUMBER = 3;
        private ByteString userName_;

        /**
         * optional bytes userName = 3;
         */
        public boolean hasUserName() {
            // Mask 0x4 belongs to field 3; writeTo and getSerializedSize test the same mask before
            // touching userName_.
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * optional bytes userName = 3;
         */
        public ByteString getUserName() {
            // Raw bytes, with no encoding assumed. The text counterpart is userNameStr in field
            // 13, which this getter does not read.
            return userName_;
        }

        public static final int PASSWORD_FIELD_NUMBER = 4;
        private ByteString password_;

        /**
         * optional bytes password = 4;
         */
        public boolean hasPassword() {
            // Mask 0x8 belongs to field 4. An empty password that was explicitly set still reports
            // true here and is still written.
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * optional bytes password = 4;
         */
        public ByteString getPassword() {
            // Returns the bytes as parsed or as set. Nothing in this class transforms them.
            return password_;
        }

        public static final int URL_FIELD_NUMBER = 5;
        private ByteString url_;

        /**
         * optional bytes url = 5;
         */
        public boolean hasUrl() {
            // Mask 0x10 belongs to field 5.
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * optional bytes url = 5;
         */
        public ByteString getUrl() {
            // Gives EMPTY when absent. Callers that must distinguish absence from emptiness should
            // check hasUrl first.
            return url_;
        }

        public static final int FAVICON_FIELD_NUMBER = 6;
        private ByteString favIcon_;

        /**
         * optional bytes favIcon = 6;
         */
        public boolean hasFavIcon() {
            // Mask 0x20 belongs to field 6.
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        /**
         * optional bytes favIcon = 6;
         */
        public ByteString getFavIcon() {
            // The stored ByteString is shared with any builder made by toBuilder, which is
            // possible because ByteString cannot change.
            return favIcon_;
        }

        public static final int FOLDER_FIELD_NUMBER = 7;
        private ByteString folder_;

        /**
         * optional bytes folder = 7;
         */
        public boolean hasFolder() {
            // Mask 0x40 belongs to field 7, the last of the raw-bytes fields.
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        /**
         * optional bytes folder = 7;
         */
        public ByteString getFolder() {
            // EMPTY when absent. The related text field is folderStr in field 17.
            return folder_;
        }

        public static final int SECURE_FIELD_NUMBER = 8;
        /**
         * Holds an unsigned 32-bit wire value in a signed int. Values of 2^31 and up read back
         * negative, and writeUInt32 writes the same 32 bits back out unchanged.
         */
        private int secure_;

        /**
         * optional uint32 secure = 8;
         */
        public boolean hasSecure() {
            // Mask 0x80 belongs to field 8. With the bit set, a secure of 0 is still written; with
            // it clear, secure reads as 0 and is omitted.
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        /**
         * optional uint32 secure = 8;
         */
        public int getSecure() {
            // Callers needing the unsigned value can use Integer.toUnsignedLong; a stored −1
            // stands for 4294967295.
            return secure_;
        }

        public static final int AUTO_FILL_FIELD_NUMBER = 9;
        private int autoFill_;

        /**
         * optional uint32 auto_fill = 9;
         */
        public boolean hasAutoFill() {
            // Mask 0x100 belongs to field 9.
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }

        /**
         * optional uint32 auto_fill = 9;
         */
        public int getAutoFill() {
            // Same signed-int caveat as getSecure: wire values at or above 2^31 come back
            // negative.
            return autoFill_;
        }

        public static final int AUTO_SUBMIT_FIELD_NUMBER = 10;
        private int autoSubmit_;

        /**
         * optional uint32 auto_submit = 10;
         */
        public boolean hasAutoSubmit() {
            // Mask 0x200 belongs to field 10.
            return ((bitField0_ & 0x00000200) == 0x00000200);
        }

        /**
         * optional uint32 auto_submit = 10;
         */
        public int getAutoSubmit() {
            // Returns 0 when the field is absent, the same as when it was explicitly set to 0;
            // hasAutoSubmit tells the two apart.
            return autoSubmit_;
        }

        public static final int INTERNALKEYSTR_FIELD_NUMBER = 11;
        /**
         * Holds either a String or a ByteString. The parser stores bytes and builders may pass
         * either form. The two getters below swap between the forms on demand.
         */
        private Object internalKeyStr_;

        /**
         * optional string internalKeyStr = 11;
         */
        public boolean hasInternalKeyStr() {
            // Mask 0x400 is bit 10 and belongs to field 11, the first text field.
            return ((bitField0_ & 0x00000400) == 0x00000400);
        }

        /**
         * optional string internalKeyStr = 11;
         */
        public String getInternalKeyStr() {
            // Decodes lazily. When the bytes are valid UTF-8, the decoded String replaces them and
            // later calls skip decoding. When they are not, the bytes stay stored so writeTo
            // re-emits them unchanged, and each call returns a fresh decoding with replacement
            // characters.
            Object ref = internalKeyStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    internalKeyStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string internalKeyStr = 11;
         */
        public ByteString
        getInternalKeyStrBytes() {
            // Encodes a stored String as UTF-8 once and keeps the bytes for writeTo and
            // getSerializedSize, which both call this. A stored ByteString is returned as it is.
            // Alternating with the text getter flips the stored form each time, but the content
            // stays the same.
            Object ref = internalKeyStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                internalKeyStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int SITENAMESTR_FIELD_NUMBER = 12;
        /**
         * Same two-form storage as internalKeyStr_; mask 0x800 marks presence.
         */
        private Object siteNameStr_;

        /**
         * optional string siteNameStr = 12;
         */
        public boolean hasSiteNameStr() {
            // Mask 0x800 is bit 11, field 12.
            return ((bitField0_ & 0x00000800) == 0x00000800);
        }

        /**
         * optional string siteNameStr = 12;
         */
        public String getSiteNameStr() {
            // Decodes on first use and caches the String only for valid UTF-8. Invalid input keeps
            // its original bytes for re-serialisation.
            Object ref = siteNameStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    siteNameStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string siteNameStr = 12;
         */
        public ByteString
        getSiteNameStrBytes() {
            // Turns a cached String back into UTF-8 bytes and keeps them. Both writeTo and
            // getSerializedSize read this field through here.
            Object ref = siteNameStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                siteNameStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int USERNAMESTR_FIELD_NUMBER = 13;
        /**
         * String or ByteString, depending on which getter ran last or what was stored at build
         * time.
         */
        private Object userNameStr_;

        /**
         * optional string userNameStr = 13;
         */
        public boolean hasUserNameStr() {
            // Mask 0x1000 is bit 12, field 13.
            return ((bitField0_ & 0x00001000) == 0x00001000);
        }

        /**
         * optional string userNameStr = 13;
         */
        public String getUserNameStr() {
            // Example: stored bytes 0x61 0x62 decode to "ab" and replace the bytes. A lone 0xFF
            // byte decodes to a replacement character and the byte stays stored.
            Object ref = userNameStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    userNameStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string userNameStr = 13;
         */
        public ByteString
        getUserNameStrBytes() {
            // The encoded bytes are exactly what is written as field 13. getSerializedSize sizes
            // the same bytes, so the two agree.
            Object ref = userNameStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                userNameStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int PASSWORDSTR_FIELD_NUMBER = 14;
        /**
         * Text counterpart of password_, kept separate; neither field is derived from the other.
         */
        private Object passwordStr_;

        /**
         * optional string passwordStr = 14;
         */
        public boolean hasPasswordStr() {
            // Mask 0x2000 is bit 13, field 14.
            return ((bitField0_ & 0x00002000) == 0x00002000);
        }

        /**
         * optional string passwordStr = 14;
         */
        public String getPasswordStr() {
            // Returns "" when the field is absent, because initFields stores the empty string.
            Object ref = passwordStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    passwordStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string passwordStr = 14;
         */
        public ByteString
        getPasswordStrBytes() {
            // An empty String encodes to an empty ByteString, which still takes a tag and a zero
            // length byte on the wire when the bit is set.
            Object ref = passwordStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                passwordStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int URLSTR_FIELD_NUMBER = 15;
        /**
         * Same storage scheme as the other text fields, for field 15.
         */
        private Object urlStr_;

        /**
         * optional string urlStr = 15;
         */
        public boolean hasUrlStr() {
            // Mask 0x4000 is bit 14, field 15.
            return ((bitField0_ & 0x00004000) == 0x00004000);
        }

        /**
         * optional string urlStr = 15;
         */
        public String getUrlStr() {
            // Decoding replaces the stored ByteString only when it is valid UTF-8, so bytes that
            // are not valid UTF-8 never become lossy on the wire.
            Object ref = urlStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    urlStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string urlStr = 15;
         */
        public ByteString
        getUrlStrBytes() {
            // Caches the encoding so repeated size and write calls do not re-encode.
            Object ref = urlStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                urlStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int FAVICONSTR_FIELD_NUMBER = 16;
        /**
         * Storage for field 16, the first field whose tag needs two bytes on the wire.
         */
        private Object favIconStr_;

        /**
         * optional string favIconStr = 16;
         */
        public boolean hasFavIconStr() {
            // Mask 0x8000 is bit 15, field 16.
            return ((bitField0_ & 0x00008000) == 0x00008000);
        }

        /**
         * optional string favIconStr = 16;
         */
        public String getFavIconStr() {
            // Lazy decode with caching, as for the other text fields.
            Object ref = favIconStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    favIconStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string favIconStr = 16;
         */
        public ByteString
        getFavIconStrBytes() {
            // The bytes returned here are written under tag 130. That tag costs two bytes, so this
            // field takes one byte more than fields 11 to 15.
            Object ref = favIconStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                favIconStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int FOLDERSTR_FIELD_NUMBER = 17;
        /**
         * Storage for field 17, tag 138.
         */
        private Object folderStr_;

        /**
         * optional string folderStr = 17;
         */
        public boolean hasFolderStr() {
            // Mask 0x10000 is bit 16, field 17, the highest bit this message uses.
            return ((bitField0_ & 0x00010000) == 0x00010000);
        }

        /**
         * optional string folderStr = 17;
         */
        public String getFolderStr() {
            // Returns the decoded text. The cached form changes only when the bytes are valid
            // UTF-8.
            Object ref = folderStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    folderStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string folderStr = 17;
         */
        public ByteString
        getFolderStrBytes() {
            // Encodes and caches as the other text fields do; used by writeTo under field number
            // 17.
            Object ref = folderStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                folderStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Sets every field to its default: EMPTY bytes, 0 numbers, empty strings. No presence bit
         * is touched, so a message fresh from here reports every field absent. The parsing
         * constructor and the static block both depend on this.
         */
        private void initFields() {
            internalKey_ = ByteString.EMPTY;
            siteName_ = ByteString.EMPTY;
            userName_ = ByteString.EMPTY;
            password_ = ByteString.EMPTY;
            url_ = ByteString.EMPTY;
            favIcon_ = ByteString.EMPTY;
            folder_ = ByteString.EMPTY;
            secure_ = 0;
            autoFill_ = 0;
            autoSubmit_ = 0;
            internalKeyStr_ = "";
            siteNameStr_ = "";
            userNameStr_ = "";
            passwordStr_ = "";
            urlStr_ = "";
            favIconStr_ = "";
            folderStr_ = "";
        }

        /**
         * −1 means not yet computed, 0 false, 1 true. A byte is enough for three states.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Login has no required fields, so the first call stores 1 and every later call returns it
         * straight away.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Calls getSerializedSize first only to fill memoizedSerializedSize; the result is
         * discarded. Fields go out in ascending field-number order, each only if its bit is set,
         * followed by the unknown fields.
         */
        public void writeTo(CodedOutputStream output)
            throws IOException {
            getSerializedSize();
            // The same bit tests appear in getSerializedSize. Writing and sizing must choose the
            // same fields, or the length prefixes that enclosing messages write would be wrong.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, internalKey_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, siteName_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, userName_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, password_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeBytes(5, url_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeBytes(6, favIcon_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeBytes(7, folder_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                // writeUInt32 treats the int as unsigned. A negative secure_ is written as a
                // 5-byte varint carrying its 32 bits.
                output.writeUInt32(8, secure_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeUInt32(9, autoFill_);
            }
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                output.writeUInt32(10, autoSubmit_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                // Text fields are written through the Bytes getters. A String set on a builder is
                // encoded to UTF-8 here, and the encoding is kept for the next call.
                output.writeBytes(11, getInternalKeyStrBytes());
            }
            if (((bitField0_ & 0x00000800) == 0x00000800)) {
                output.writeBytes(12, getSiteNameStrBytes());
            }
            if (((bitField0_ & 0x00001000) == 0x00001000)) {
                output.writeBytes(13, getUserNameStrBytes());
            }
            if (((bitField0_ & 0x00002000) == 0x00002000)) {
                output.writeBytes(14, getPasswordStrBytes());
            }
            if (((bitField0_ & 0x00004000) == 0x00004000)) {
                output.writeBytes(15, getUrlStrBytes());
            }
            if (((bitField0_ & 0x00008000) == 0x00008000)) {
                output.writeBytes(16, getFavIconStrBytes());
            }
            if (((bitField0_ & 0x00010000) == 0x00010000)) {
                output.writeBytes(17, getFolderStrBytes());
            }
            // Unknown fields come last, after every declared field, in the order they were
            // collected.
            getUnknownFields().writeTo(output);
        }

        /**
         * −1 until first computed. The cache holds because a built Login's values and bits are not
         * changed after buildPartial or the parser returns it.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Example: a Login with only internalKey set, to 5 bytes, gives computeBytesSize(1, …) = 1
         * tag byte + 1 length byte + 5 = 7. An empty unknown-field set adds 0, so 7 is cached and
         * returned.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                    .computeBytesSize(1, internalKey_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                    .computeBytesSize(2, siteName_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                    .computeBytesSize(3, userName_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                    .computeBytesSize(4, password_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                    .computeBytesSize(5, url_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                    .computeBytesSize(6, favIcon_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                    .computeBytesSize(7, folder_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                // computeUInt32Size(8, 300) = 1 tag byte + 2 varint bytes = 3. A negative int
                // costs 1 + 5 = 6 here, because it is sized as an unsigned 32-bit value.
                size += CodedOutputStream
                    .computeUInt32Size(8, secure_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream
                    .computeUInt32Size(9, autoFill_);
            }
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                size += CodedOutputStream
                    .computeUInt32Size(10, autoSubmit_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                // Sized from the encoded bytes, not the String length. Example: "é" is one char
                // but 2 UTF-8 bytes, so the field costs 1 + 1 + 2 = 4.
                size += CodedOutputStream
                    .computeBytesSize(11, getInternalKeyStrBytes());
            }
            if (((bitField0_ & 0x00000800) == 0x00000800)) {
                size += CodedOutputStream
                    .computeBytesSize(12, getSiteNameStrBytes());
            }
            if (((bitField0_ & 0x00001000) == 0x00001000)) {
                size += CodedOutputStream
                    .computeBytesSize(13, getUserNameStrBytes());
            }
            if (((bitField0_ & 0x00002000) == 0x00002000)) {
                size += CodedOutputStream
                    .computeBytesSize(14, getPasswordStrBytes());
            }
            if (((bitField0_ & 0x00004000) == 0x00004000)) {
                size += CodedOutputStream
                    .computeBytesSize(15, getUrlStrBytes());
            }
            if (((bitField0_ & 0x00008000) == 0x00008000)) {
                // Two-byte tag: computeBytesSize(16, 3-byte value) = 2 + 1 + 3 = 6, one more than
                // the same value in fields 11 to 15.
                size += CodedOutputStream
                    .computeBytesSize(16, getFavIconStrBytes());
            }
            if (((bitField0_ & 0x00010000) == 0x00010000)) {
                size += CodedOutputStream
                    .computeBytesSize(17, getFolderStrBytes());
            }
            // Unknown fields add their own encoded size, so bytes carried through a parse are
            // counted as well.
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        /**
         * Hands Java serialization's replacement hook to GeneratedMessage, so a Login is
         * serialized through the library's own form rather than field by field.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * The whole ByteString must be one Login. AbstractParser then checks isInitialized, which
         * cannot fail for this type.
         */
        public static Login parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Login parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // The registry is passed down to parseUnknownField, the only place the constructor
            // uses it.
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Same as the ByteString form, for a byte array holding exactly one message.
         */
        public static Login parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Login parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Reads the stream to its end as a single message, so the stream must hold nothing after
         * the Login.
         */
        public static Login parseFrom(InputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Login parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so several Logins can
         * follow one another in one stream. When the stream is already at its end, the result is
         * null instead of an exception.
         */
        public static Login parseDelimitedFrom(InputStream input)
            throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Login parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        /**
         * Reads from an existing CodedInputStream, for example one positioned inside a larger
         * buffer, up to its current limit.
         */
        public static Login parseFrom(
            CodedInputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Login parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Starts an empty builder with no presence bits set, whose build() returns a Login equal
         * to the default instance.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the fields the prototype has set, plus its unknown fields. Passing the
         * default instance returns an empty builder.
         */
        public static Builder newBuilder(Login prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The new builder is independent of this message; later edits to it never reach this
            // Login.
            return newBuilder(this);
        }

        /**
         * Used when a Login builder lives inside a parent builder, such as the entries of Vault's
         * RepeatedFieldBuilder. Changes are then reported to the parent through onChanged.
         */
        @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code com.lanretro.idsc.messages.Login}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.lanretro.idsc.messages.Login)
            LoginOrBuilder {

            public static final Descriptors.Descriptor
            getDescriptor() {
                return IDSC.getLoginDescriptor();
            }

            public FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Same lookup as Login.internalGetFieldAccessorTable. The reflective accessors
                // call the builder's has, get, set and clear methods by name.
                return IDSC.getLoginFieldAccessorTable()
                    .ensureFieldAccessorsInitialized(
                        Login.class, Builder.class);
            }

            // Construct using com.lanretro.idsc.messages.IDSC.Login.newBuilder()
            public Builder() {
                maybeForceBuilderInitialization();
            }

            public Builder(
                BuilderParent parent) {
                // Registers the parent so that onChanged can tell it this builder has been edited.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            public static Builder create() {
                return new Builder();
            }

            /**
             * Resets each value and clears its bit, so the builder returns to the empty state.
             * super.clear resets the inherited state, including any unknown fields gathered by
             * merges.
             */
            public Builder clear() {
                super.clear();
                internalKey_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000001);
                siteName_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                userName_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000004);
                password_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000008);
                url_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000010);
                favIcon_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000020);
                folder_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000040);
                secure_ = 0;
                bitField0_ = (bitField0_ & ~0x00000080);
                autoFill_ = 0;
                bitField0_ = (bitField0_ & ~0x00000100);
                autoSubmit_ = 0;
                bitField0_ = (bitField0_ & ~0x00000200);
                internalKeyStr_ = "";
                bitField0_ = (bitField0_ & ~0x00000400);
                siteNameStr_ = "";
                bitField0_ = (bitField0_ & ~0x00000800);
                userNameStr_ = "";
                bitField0_ = (bitField0_ & ~0x00001000);
                passwordStr_ = "";
                bitField0_ = (bitField0_ & ~0x00002000);
                urlStr_ = "";
                bitField0_ = (bitField0_ & ~0x00004000);
                favIconStr_ = "";
                bitField0_ = (bitField0_ & ~0x00008000);
                folderStr_ = "";
                bitField0_ = (bitField0_ & ~0x00010000);
                return this;
            }

            /**
             * Builds a snapshot and merges it into a fresh builder. The copy has the same set
             * fields and unknown fields but no parent.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return IDSC.getLoginDescriptor();
            }

            public Login getDefaultInstanceForType() {
                return Login.getDefaultInstance();
            }

            /**
             * Never throws for Login, because isInitialized always returns true. IdscCookie is the
             * type where this check can fail.
             */
            public Login build() {
                Login result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Values are copied unconditionally and bits one by one, so the result's has methods
             * match the builder's. Shared ByteString and String values are immutable, and the
             * builder can go on being edited and built again.
             */
            public Login buildPartial() {
                Login result = new Login(this);
                // Example: a builder with only internalKey and internalKeyStr set has bits 0x401,
                // and the two tests that match copy exactly 0x401 to the result.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.internalKey_ = internalKey_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.siteName_ = siteName_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.userName_ = userName_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.password_ = password_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.url_ = url_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.favIcon_ = favIcon_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.folder_ = folder_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.secure_ = secure_;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ |= 0x00000100;
                }
                result.autoFill_ = autoFill_;
                if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                    to_bitField0_ |= 0x00000200;
                }
                result.autoSubmit_ = autoSubmit_;
                if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
                    to_bitField0_ |= 0x00000400;
                }
                result.internalKeyStr_ = internalKeyStr_;
                if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
                    to_bitField0_ |= 0x00000800;
                }
                result.siteNameStr_ = siteNameStr_;
                if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
                    to_bitField0_ |= 0x00001000;
                }
                result.userNameStr_ = userNameStr_;
                if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
                    to_bitField0_ |= 0x00002000;
                }
                result.passwordStr_ = passwordStr_;
                if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
                    to_bitField0_ |= 0x00004000;
                }
                result.urlStr_ = urlStr_;
                if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
                    to_bitField0_ |= 0x00008000;
                }
                result.favIconStr_ = favIconStr_;
                if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
                    to_bitField0_ |= 0x00010000;
                }
                result.folderStr_ = folderStr_;
                // Bits are assigned last, after all values are in place, and the result is
                // returned only after this.
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * A Login goes to the typed merge below. Any other message type falls back to the
             * reflective merge in the superclass, which works through the descriptors.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof Login) {
                    return mergeFrom((Login) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Fields set in other overwrite this builder's values; fields other lacks leave this
             * builder untouched. Unknown fields are merged in as well. The default instance has
             * nothing set, so the identity check skips it.
             */
            public Builder mergeFrom(Login other) {
                if (other == Login.getDefaultInstance()) {
                    return this;
                }
                // The setters are used for the bytes and number fields, so each copy also sets the
                // bit and calls onChanged.
                if (other.hasInternalKey()) {
                    setInternalKey(other.getInternalKey());
                }
                if (other.hasSiteName()) {
                    setSiteName(other.getSiteName());
                }
                if (other.hasUserName()) {
                    setUserName(other.getUserName());
                }
                if (other.hasPassword()) {
                    setPassword(other.getPassword());
                }
                if (other.hasUrl()) {
                    setUrl(other.getUrl());
                }
                if (other.hasFavIcon()) {
                    setFavIcon(other.getFavIcon());
                }
                if (other.hasFolder()) {
                    setFolder(other.getFolder());
                }
                if (other.hasSecure()) {
                    setSecure(other.getSecure());
                }
                if (other.hasAutoFill()) {
                    setAutoFill(other.getAutoFill());
                }
                if (other.hasAutoSubmit()) {
                    setAutoSubmit(other.getAutoSubmit());
                }
                // Copies the raw stored form, String or ByteString, straight across. Merging
                // therefore forces no decode or encode.
                if (other.hasInternalKeyStr()) {
                    bitField0_ |= 0x00000400;
                    internalKeyStr_ = other.internalKeyStr_;
                    onChanged();
                }
                if (other.hasSiteNameStr()) {
                    bitField0_ |= 0x00000800;
                    siteNameStr_ = other.siteNameStr_;
                    onChanged();
                }
                if (other.hasUserNameStr()) {
                    bitField0_ |= 0x00001000;
                    userNameStr_ = other.userNameStr_;
                    onChanged();
                }
                if (other.hasPasswordStr()) {
                    bitField0_ |= 0x00002000;
                    passwordStr_ = other.passwordStr_;
                    onChanged();
                }
                if (other.hasUrlStr()) {
                    bitField0_ |= 0x00004000;
                    urlStr_ = other.urlStr_;
                    onChanged();
                }
                if (other.hasFavIconStr()) {
                    bitField0_ |= 0x00008000;
                    favIconStr_ = other.favIconStr_;
                    onChanged();
                }
                if (other.hasFolderStr()) {
                    bitField0_ |= 0x00010000;
                    folderStr_ = other.folderStr_;
                    onChanged();
                }
                // Adds other's unknown fields to this builder's, so nothing parsed into other is
                // lost.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Always true for Login, so a partly filled builder can be built.
             */
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one whole Login and merges it. On a parse error, the finally block still
             * merges the partly parsed message before the exception propagates. The builder keeps
             * whatever was read before the failure.
             */
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                Login parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Login) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same bit layout as Login.bitField0_. buildPartial copies bit for bit, so the two
             * layouts must stay in step.
             */
            public int bitField0_;

            // optional bytes internalKey = 1;
            public ByteString internalKey_ = ByteString.EMPTY;

            /**
             * optional bytes internalKey = 1;
             */
            public boolean hasInternalKey() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * optional bytes internalKey = 1;
             */
            public ByteString getInternalKey() {
                return internalKey_;
            }

            /**
             * optional bytes internalKey = 1;
             */
            public Builder setInternalKey(ByteString value) {
                // Null is refused because the field must always hold a ByteString. Use
                // clearInternalKey to remove the value instead.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                internalKey_ = value;
                // Tells the parent builder, if there is one, that this builder has changed, so a
                // parent such as Vault's field builder rebuilds its view.
                onChanged();
                return this;
            }

            /**
             * optional bytes internalKey = 1;
             */
            public Builder clearInternalKey() {
                // Clears the bit and restores the default instance's value, EMPTY. After this the
                // field is left out of the next build's output.
                bitField0_ = (bitField0_ & ~0x00000001);
                internalKey_ = getDefaultInstance().getInternalKey();
                onChanged();
                return this;
            }

            // optional bytes siteName = 2;
            public ByteString siteName_ = ByteString.EMPTY;

            /**
             * optional bytes siteName = 2;
             */
            public boolean hasSiteName() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * optional bytes siteName = 2;
             */
            public ByteString getSiteName() {
                return siteName_;
            }

            /**
             * optional bytes siteName = 2;
             */
            public Builder setSiteName(ByteString value) {
                // A ByteString, even an empty one, marks field 2 present.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                siteName_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes siteName = 2;
             */
            public Builder clearSiteName() {
                // getDefaultInstance here resolves to Login's static method, so the reset value is
                // always Login's default.
                bitField0_ = (bitField0_ & ~0x00000002);
                siteName_ = getDefaultInstance().getSiteName();
                onChanged();
                return this;
            }

            // optional bytes userName = 3;
            public ByteString userName_ = ByteString.EMPTY;

            /**
             * optional bytes userName = 3;
             */
            public boolean hasUserName() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            /**
             * optional bytes userName = 3;
             */
            public ByteString getUserName() {
                return userName_;
            }

            /**
             * optional bytes userName = 3;
             */
            public Builder setUserName(ByteString value) {
                // Setting the same value twice still calls onChanged both times. No equality check
                // is made.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                userName_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes userName = 3;
             */
            public Builder clearUserName() {
                // Resets field 3 to EMPTY and clears bit 0x4.
                bitField0_ = (bitField0_ & ~0x00000004);
                userName_ = getDefaultInstance().getUserName();
                onChanged();
                return this;
            }

            // optional bytes password = 4;
            public ByteString password_ = ByteString.EMPTY;

            /**
             * optional bytes password = 4;
             */
            public boolean hasPassword() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            /**
             * optional bytes password = 4;
             */
            public ByteString getPassword() {
                return password_;
            }

            /**
             * optional bytes password = 4;
             */
            public Builder setPassword(ByteString value) {
                // Stores the reference as given. The bytes are written exactly as they are, with
                // no encoding or transformation.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                password_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes password = 4;
             */
            public Builder clearPassword() {
                // Clears bit 0x8, so the value is left out of writeTo even if another reference to
                // the old bytes remains.
                bitField0_ = (bitField0_ & ~0x00000008);
                password_ = getDefaultInstance().getPassword();
                onChanged();
                return this;
            }

            // optional bytes url = 5;
            public ByteString url_ = ByteString.EMPTY;

            /**
             * optional bytes url = 5;
             */
            public boolean hasUrl() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }

            /**
             * optional bytes url = 5;
             */
            public ByteString getUrl() {
                return url_;
            }

            /**
             * optional bytes url = 5;
             */
            public Builder setUrl(ByteString value) {
                // Null is rejected before the bit is set, so a failed call leaves the builder
                // unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                url_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes url = 5;
             */
            public Builder clearUrl() {
                // Resets field 5 and clears bit 0x10.
                bitField0_ = (bitField0_ & ~0x00000010);
                url_ = getDefaultInstance().getUrl();
                onChanged();
                return this;
            }

            // optional bytes favIcon = 6;
            public ByteString favIcon_ = ByteString.EMPTY;

            /**
             * optional bytes favIcon = 6;
             */
            public boolean hasFavIcon() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }

            /**
             * optional bytes favIcon = 6;
             */
            public ByteString getFavIcon() {
                return favIcon_;
            }

            /**
             * optional bytes favIcon = 6;
             */
            public Builder setFavIcon(ByteString value) {
                // Sets bit 0x20 and the value together, so hasFavIcon and getFavIcon stay
                // consistent.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                favIcon_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes favIcon = 6;
             */
            public Builder clearFavIcon() {
                // Resets field 6 to the default instance's EMPTY value.
                bitField0_ = (bitField0_ & ~0x00000020);
                favIcon_ = getDefaultInstance().getFavIcon();
                onChanged();
                return this;
            }

            // optional bytes folder = 7;
            public ByteString folder_ = ByteString.EMPTY;

            /**
             * optional bytes folder = 7;
             */
            public boolean hasFolder() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }

            /**
             * optional bytes folder = 7;
             */
            public ByteString getFolder() {
                return folder_;
            }

            /**
             * optional bytes folder = 7;
             */
            public Builder setFolder(ByteString value) {
                // The last bytes setter; folder_ and folderStr_ are set independently of each
                // other.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                folder_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes folder = 7;
             */
            public Builder clearFolder() {
                // Resets field 7 and clears bit 0x40.
                bitField0_ = (bitField0_ & ~0x00000040);
                folder_ = getDefaultInstance().getFolder();
                onChanged();
                return this;
            }

            // optional uint32 secure = 8;
            public int secure_;

            /**
             * optional uint32 secure = 8;
             */
            public boolean hasSecure() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }

            /**
             * optional uint32 secure = 8;
             */
            public int getSecure() {
                return secure_;
            }

            /**
             * optional uint32 secure = 8;
             */
            public Builder setSecure(int value) {
                // No null check is possible for a primitive. Any int is stored and later written
                // as an unsigned 32-bit value.
                bitField0_ |= 0x00000080;
                secure_ = value;
                onChanged();
                return this;
            }

            /**
             * optional uint32 secure = 8;
             */
            public Builder clearSecure() {
                // Resets to 0 directly rather than through the default instance, since the
                // primitive default is simply 0.
                bitField0_ = (bitField0_ & ~0x00000080);
                secure_ = 0;
                onChanged();
                return this;
            }

            // optional uint32 auto_fill = 9;
            public int autoFill_;

            /**
             * optional uint32 auto_fill = 9;
             */
            public boolean hasAutoFill() {
                return ((bitField0_ & 0x00000100) == 0x00000100);
            }

            /**
             * optional uint32 auto_fill = 9;
             */
            public int getAutoFill() {
                return autoFill_;
            }

            /**
             * optional uint32 auto_fill = 9;
             */
            public Builder setAutoFill(int value) {
                // Sets bit 0x100. A value of 0 set here still appears on the wire.
                bitField0_ |= 0x00000100;
                autoFill_ = value;
                onChanged();
                return this;
            }

            /**
             * optional uint32 auto_fill = 9;
             */
            public Builder clearAutoFill() {
                // Clears bit 0x100 and zeroes the value, so the field reads 0 and is omitted.
                bitField0_ = (bitField0_ & ~0x00000100);
                autoFill_ = 0;
                onChanged();
                return this;
            }

            // optional uint32 auto_submit = 10;
            public int autoSubmit_;

            /**
             * optional uint32 auto_submit = 10;
             */
            public boolean hasAutoSubmit() {
                return ((bitField0_ & 0x00000200) == 0x00000200);
            }

            /**
             * optional uint32 auto_submit = 10;
             */
            public int getAutoSubmit() {
                return autoSubmit_;
            }

            /**
             * optional uint32 auto_submit = 10;
             */
            public Builder setAutoSubmit(int value) {
                // Sets bit 0x200 with the given int, stored as is.
                bitField0_ |= 0x00000200;
                autoSubmit_ = value;
                onChanged();
                return this;
            }

            /**
             * optional uint32 auto_submit = 10;
             */
            public Builder clearAutoSubmit() {
                // Resets field 10 to 0 and absent.
                bitField0_ = (bitField0_ & ~0x00000200);
                autoSubmit_ = 0;
                onChanged();
                return this;
            }

            // optional string internalKeyStr = 11;
            public Object internalKeyStr_ = "";

            /**
             * optional string internalKeyStr = 11;
             */
            public boolean hasInternalKeyStr() {
                return ((bitField0_ & 0x00000400) == 0x00000400);
            }

            /**
             * optional string internalKeyStr = 11;
             */
            public String getInternalKeyStr() {
                // Same lazy decode as Login's getter, with the test inverted. A value set with
                // setInternalKeyStrBytes stays as bytes until it is first read as text.
                Object ref = internalKeyStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        internalKeyStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string internalKeyStr = 11;
             */
            public ByteString
            getInternalKeyStrBytes() {
                // Encodes a stored String and keeps the bytes. buildPartial copies whichever form
                // is stored when build runs.
                Object ref = internalKeyStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    internalKeyStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string internalKeyStr = 11;
             */
            public Builder setInternalKeyStr(
                String value) {
                // Stores the String unencoded. Encoding happens later, when bytes are first
                // needed.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000400;
                internalKeyStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string internalKeyStr = 11;
             */
            public Builder clearInternalKeyStr() {
                // Clears bit 0x400 and restores "" from the default instance.
                bitField0_ = (bitField0_ & ~0x00000400);
                internalKeyStr_ = getDefaultInstance().getInternalKeyStr();
                onChanged();
                return this;
            }

            /**
             * optional string internalKeyStr = 11;
             */
            public Builder setInternalKeyStrBytes(
                ByteString value) {
                // Stores the bytes without checking that they are valid UTF-8. They are written as
                // given and decoded only if someone reads them as text.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000400;
                internalKeyStr_ = value;
                onChanged();
                return this;
            }

            // optional string siteNameStr = 12;
            public Object siteNameStr_ = "";

            /**
             * optional string siteNameStr = 12;
             */
            public boolean hasSiteNameStr() {
                return ((bitField0_ & 0x00000800) == 0x00000800);
            }

            /**
             * optional string siteNameStr = 12;
             */
            public String getSiteNameStr() {
                // Decodes bytes set through setSiteNameStrBytes on first read, caching the String
                // only when the bytes are valid UTF-8.
                Object ref = siteNameStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        siteNameStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string siteNameStr = 12;
             */
            public ByteString
            getSiteNameStrBytes() {
                // Returns the UTF-8 form used for writing, caching it in place of the String.
                Object ref = siteNameStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    siteNameStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string siteNameStr = 12;
             */
            public Builder setSiteNameStr(
                String value) {
                // Sets field 12 as text; the bytes form is produced lazily.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000800;
                siteNameStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string siteNameStr = 12;
             */
            public Builder clearSiteNameStr() {
                // Resets field 12 to "" and clears bit 0x800.
                bitField0_ = (bitField0_ & ~0x00000800);
                siteNameStr_ = getDefaultInstance().getSiteNameStr();
                onChanged();
                return this;
            }

            /**
             * optional string siteNameStr = 12;
             */
            public Builder setSiteNameStrBytes(
                ByteString value) {
                // Bytes set here are not validated. A later text read may contain replacement
                // characters.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000800;
                siteNameStr_ = value;
                onChanged();
                return this;
            }

            // optional string userNameStr = 13;
            public Object userNameStr_ = "";

            /**
             * optional string userNameStr = 13;
             */
            public boolean hasUserNameStr() {
                return ((bitField0_ & 0x00001000) == 0x00001000);
            }

            /**
             * optional string userNameStr = 13;
             */
            public String getUserNameStr() {
                // Same lazy decode as getSiteNameStr, for field 13.
                Object ref = userNameStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        userNameStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string userNameStr = 13;
             */
            public ByteString
            getUserNameStrBytes() {
                // The stored form switches to ByteString after this call until the text getter
                // runs again.
                Object ref = userNameStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    userNameStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string userNameStr = 13;
             */
            public Builder setUserNameStr(
                String value) {
                // Null is refused, so the field always holds a String or a ByteString.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00001000;
                userNameStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string userNameStr = 13;
             */
            public Builder clearUserNameStr() {
                // Resets field 13 to "" and clears bit 0x1000.
                bitField0_ = (bitField0_ & ~0x00001000);
                userNameStr_ = getDefaultInstance().getUserNameStr();
                onChanged();
                return this;
            }

            /**
             * optional string userNameStr = 13;
             */
            public Builder setUserNameStrBytes(
                ByteString value) {
                // Stores raw bytes for field 13 with bit 0x1000.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00001000;
                userNameStr_ = value;
                onChanged();
                return this;
            }

            // optional string passwordStr = 14;
            public Object passwordStr_ = "";

            /**
             * optional string passwordStr = 14;
             */
            public boolean hasPasswordStr() {
                return ((bitField0_ & 0x00002000) == 0x00002000);
            }

            /**
             * optional string passwordStr = 14;
             */
            public String getPasswordStr() {
                // Same lazy decode for field 14; invalid UTF-8 stays stored as bytes.
                Object ref = passwordStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        passwordStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string passwordStr = 14;
             */
            public ByteString
            getPasswordStrBytes() {
                // Encodes a stored String once and keeps the result.
                Object ref = passwordStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    passwordStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string passwordStr = 14;
             */
            public Builder setPasswordStr(
                String value) {
                // Sets field 14 with bit 0x2000.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00002000;
                passwordStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string passwordStr = 14;
             */
            public Builder clearPasswordStr() {
                // Restores "" from the default instance and clears bit 0x2000.
                bitField0_ = (bitField0_ & ~0x00002000);
                passwordStr_ = getDefaultInstance().getPasswordStr();
                onChanged();
                return this;
            }

            /**
             * optional string passwordStr = 14;
             */
            public Builder setPasswordStrBytes(
                ByteString value) {
                // Accepts any bytes for field 14 with no UTF-8 check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00002000;
                passwordStr_ = value;
                onChanged();
                return this;
            }

            // optional string urlStr = 15;
            public Object urlStr_ = "";

            /**
             * optional string urlStr = 15;
             */
            public boolean hasUrlStr() {
                return ((bitField0_ & 0x00004000) == 0x00004000);
            }

            /**
             * optional string urlStr = 15;
             */
            public String getUrlStr() {
                // Lazy decode for field 15.
                Object ref = urlStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        urlStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string urlStr = 15;
             */
            public ByteString
            getUrlStrBytes() {
                // Produces the bytes buildPartial's result will eventually write under field 15.
                Object ref = urlStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    urlStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string urlStr = 15;
             */
            public Builder setUrlStr(
                String value) {
                // Sets field 15 as text with bit 0x4000.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00004000;
                urlStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string urlStr = 15;
             */
            public Builder clearUrlStr() {
                // Clears field 15 back to "" and absent.
                bitField0_ = (bitField0_ & ~0x00004000);
                urlStr_ = getDefaultInstance().getUrlStr();
                onChanged();
                return this;
            }

            /**
             * optional string urlStr = 15;
             */
            public Builder setUrlStrBytes(
                ByteString value) {
                // Raw-bytes setter for field 15.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00004000;
                urlStr_ = value;
                onChanged();
                return this;
            }

            // optional string favIconStr = 16;
            public Object favIconStr_ = "";

            /**
             * optional string favIconStr = 16;
             */
            public boolean hasFavIconStr() {
                return ((bitField0_ & 0x00008000) == 0x00008000);
            }

            /**
             * optional string favIconStr = 16;
             */
            public String getFavIconStr() {
                // Lazy decode for field 16.
                Object ref = favIconStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        favIconStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string favIconStr = 16;
             */
            public ByteString
            getFavIconStrBytes() {
                // The bytes returned here are later written under the two-byte tag 130.
                Object ref = favIconStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    favIconStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string favIconStr = 16;
             */
            public Builder setFavIconStr(
                String value) {
                // Sets field 16 with bit 0x8000.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00008000;
                favIconStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string favIconStr = 16;
             */
            public Builder clearFavIconStr() {
                // Resets field 16 to "" and clears bit 0x8000.
                bitField0_ = (bitField0_ & ~0x00008000);
                favIconStr_ = getDefaultInstance().getFavIconStr();
                onChanged();
                return this;
            }

            /**
             * optional string favIconStr = 16;
             */
            public Builder setFavIconStrBytes(
                ByteString value) {
                // Raw-bytes setter for field 16, with no UTF-8 check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00008000;
                favIconStr_ = value;
                onChanged();
                return this;
            }

            // optional string folderStr = 17;
            public Object folderStr_ = "";

            /**
             * optional string folderStr = 17;
             */
            public boolean hasFolderStr() {
                return ((bitField0_ & 0x00010000) == 0x00010000);
            }

            /**
             * optional string folderStr = 17;
             */
            public String getFolderStr() {
                // Lazy decode for field 17, the last text field.
                Object ref = folderStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        folderStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string folderStr = 17;
             */
            public ByteString
            getFolderStrBytes() {
                // Encodes and caches the bytes for field 17.
                Object ref = folderStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    folderStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string folderStr = 17;
             */
            public Builder setFolderStr(
                String value) {
                // Sets field 17 with bit 0x10000, the highest bit in use.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00010000;
                folderStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string folderStr = 17;
             */
            public Builder clearFolderStr() {
                // Resets field 17 to "" and clears bit 0x10000.
                bitField0_ = (bitField0_ & ~0x00010000);
                folderStr_ = getDefaultInstance().getFolderStr();
                onChanged();
                return this;
            }

            /**
             * optional string folderStr = 17;
             */
            public Builder setFolderStrBytes(
                ByteString value) {
                // Raw-bytes setter for field 17.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00010000;
                folderStr_ = value;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:com.lanretro.idsc.messages.Login)
        }

        static {
            // Runs when Login is first used. It builds the shared default instance with the
            // no-init constructor and then fills its defaults. Everything that reads
            // defaultInstance depends on this having completed.
            defaultInstance = new Login(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:com.lanretro.idsc.messages.Login)
    }

    /**
     * Read-only view of Vault's one repeated field, a list of Login entries, shared by Vault and
     * Vault.Builder. The OrBuilder accessors let callers read entries without caring whether they
     * are built messages or live builders.
     */
    public interface VaultOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.lanretro.idsc.messages.Vault)
        com.google.protobuf.MessageOrBuilder {

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        java.util.List<Login>
        getLoginsList();

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        Login getLogins(int index);

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        int getLoginsCount();

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        java.util.List<? extends LoginOrBuilder>
        getLoginsOrBuilderList();

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        LoginOrBuilder getLoginsOrBuilder(
            int index);
    }

    /**
     * Protobuf type {@code com.lanretro.idsc.messages.Vault}
     */
    public static final class Vault extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:com.lanretro.idsc.messages.Vault)
        VaultOrBuilder {

        // Use Vault.newBuilder() to construct.
        public Vault(GeneratedMessage.Builder<?> builder) {
            // Takes only the unknown fields from the builder. buildPartial then assigns logins_.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Makes the default instance; logins_ stays null until initFields runs in the static
         * block.
         */
        public Vault(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Default Vault: an empty entry list and no unknown fields.
         */
        public static final Vault defaultInstance;

        public static Vault getDefaultInstance() {
            return defaultInstance;
        }

        public Vault getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public Vault(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // Starts logins_ as the immutable empty list, so a Vault with no entries in the input
            // needs no allocation.
            initFields();
            // Local flag for whether logins_ has been replaced by a fresh ArrayList during this
            // parse. It controls only allocation and the final wrapping.
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // Same tag loop as Login's: 0 ends the parse and unknown tags are kept.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Each occurrence of field 1 holds one length-delimited Login, appended in
                        // input order, so three such tags give three entries. The list is created
                        // at the first of them only.
                        case 10: {
                            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                                logins_ = new java.util.ArrayList<Login>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            // readMessage limits the nested parse to the entry's length prefix, so
                            // Login's loop reads tag 0 at the end of the entry and control returns
                            // here.
                            logins_.add(
                                input.readMessage(Login.PARSER, extensionRegistry));
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Wraps the list as unmodifiable even when parsing failed, so the unfinished
                // message attached to an exception cannot be changed through its list either.
                if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                    logins_ = java.util.Collections.unmodifiableList(logins_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            // Reads the Vault descriptor filled by IDSC's static block.
            return IDSC.getVaultDescriptor();
        }

        public FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The single accessor name "Logins" resolves to the repeated-field methods on Vault
            // and its Builder.
            return IDSC.getVaultFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    Vault.class, Builder.class);
        }

        /**
         * Used by the static parseFrom overloads. Each nested entry is read through Login.PARSER
         * instead.
         */
        public static Parser<Vault> PARSER =
            new AbstractParser<Vault>() {

                public Vault parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                    return new Vault(input, extensionRegistry);
                }
            };

        @Override
        public Parser<Vault> getParserForType() {
            return PARSER;
        }

        public static final int LOGINS_FIELD_NUMBER = 1;
        /**
         * In a parsed Vault this is either the empty list from initFields or the wrapped list from
         * parsing. Either way it is unmodifiable.
         */
        private java.util.List<Login> logins_;

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        public java.util.List<Login> getLoginsList() {
            // Returns the field itself with no copy; the list cannot be modified through it when
            // it came from parsing or initFields.
            return logins_;
        }

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        public java.util.List<? extends LoginOrBuilder>
        getLoginsOrBuilderList() {
            // The same list viewed through the read-only interface; a Login already is a
            // LoginOrBuilder.
            return logins_;
        }

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        public int getLoginsCount() {
            // 0 for a Vault parsed from input with no field-1 tags.
            return logins_.size();
        }

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        public Login getLogins(int index) {
            // Throws IndexOutOfBoundsException for an index outside 0 to count−1, as
            // java.util.List.get does.
            return logins_.get(index);
        }

        /**
         * repeated .com.lanretro.idsc.messages.Login logins = 1;
         */
        public LoginOrBuilder getLoginsOrBuilder(
            int index) {
            return logins_.get(index);
        }

        private void initFields() {
            logins_ = java.util.Collections.emptyList();
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Nested Logins are not checked. Login has no required fields, so there is nothing they
         * could lack, and the first call stores 1.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Each entry becomes its own field-1 record, written in list order. writeMessage emits the
         * tag, the entry's size and then its bytes, which is why getSerializedSize runs first and
         * fills every entry's size cache.
         */
        public void writeTo(CodedOutputStream output)
            throws IOException {
            getSerializedSize();
            for (int i = 0; i < logins_.size(); i++) {
                output.writeMessage(1, logins_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: two Logins of 7 bytes each cost computeMessageSize(1, …) = 1 tag byte + 1
         * length byte + 7 = 9 apiece. That gives 18 before unknown fields.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            for (int i = 0; i < logins_.size(); i++) {
                size += CodedOutputStream
                    .computeMessageSize(1, logins_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @SuppressWarnings("unchecked")
        @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses a whole Vault; each nested entry is read by Login.PARSER through readMessage.
         */
        public static Vault parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Vault parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Vault parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Vault parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Vault parseFrom(InputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Vault parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads one length-prefixed Vault, so several vaults can share a stream. It returns null
         * when the stream is already at its end.
         */
        public static Vault parseDelimitedFrom(InputStream input)
            throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Vault parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Vault parseFrom(
            CodedInputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Vault parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(Vault prototype) {
            // Copies the prototype's list reference through mergeFrom rather than its entries, so
            // the copy is made only when the builder first edits the list.
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
            // Creates a builder attached to a parent, which receives change notices.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code com.lanretro.idsc.messages.Vault}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.lanretro.idsc.messages.Vault)
            VaultOrBuilder {

            public static final Descriptors.Descriptor
            getDescriptor() {
                return IDSC.getVaultDescriptor();
            }

            public FieldAccessorTable
            internalGetFieldAccessorTable() {
                return IDSC.getVaultFieldAccessorTable()
                    .ensureFieldAccessorsInitialized(
                        Vault.class, Builder.class);
            }

            // Construct using com.lanretro.idsc.messages.IDSC.Vault.newBuilder()
            public Builder() {
                maybeForceBuilderInitialization();
            }

            public Builder(
                BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When the library's alwaysUseFieldBuilders flag is on, this switches to the
             * RepeatedFieldBuilder at once. Otherwise the plain list is used until a method that
             * needs nested builders is called.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                    getLoginsFieldBuilder();
                }
            }

            public static Builder create() {
                return new Builder();
            }

            /**
             * Clears whichever representation is active. The plain list is replaced by the empty
             * list and its ownership bit dropped, or else the field builder empties itself.
             */
            public Builder clear() {
                super.clear();
                if (loginsBuilder_ == null) {
                    logins_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                } else {
                    loginsBuilder_.clear();
                }
                return this;
            }

            public Builder clone() {
                // Builds a snapshot and merges it into a new builder. The list is shared until
                // either side edits it.
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return IDSC.getVaultDescriptor();
            }

            public Vault getDefaultInstanceForType() {
                return Vault.getDefaultInstance();
            }

            /**
             * Never throws for Vault, because isInitialized below always returns true.
             */
            public Vault build() {
                Vault result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * In list mode, the builder's own ArrayList is wrapped and its ownership bit cleared.
             * The next edit then copies into a new list rather than changing the list the built
             * Vault holds. In field-builder mode the RepeatedFieldBuilder produces the list.
             */
            public Vault buildPartial() {
                Vault result = new Vault(this);
                if (loginsBuilder_ == null) {
                    if (((bitField0_ & 0x00000001) == 0x00000001)) {
                        logins_ = java.util.Collections.unmodifiableList(logins_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.logins_ = logins_;
                } else {
                    result.logins_ = loginsBuilder_.build();
                }
                onBuilt();
                return result;
            }

            /**
             * A Vault goes to the typed merge; other types use the reflective merge in the
             * superclass.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof Vault) {
                    return mergeFrom((Vault) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Appends other's entries after this builder's. When this side is empty it adopts
             * other's list without copying and marks it not owned, so a later edit copies the list
             * first.
             */
            public Builder mergeFrom(Vault other) {
                if (other == Vault.getDefaultInstance()) {
                    return this;
                }
                if (loginsBuilder_ == null) {
                    if (!other.logins_.isEmpty()) {
                        if (logins_.isEmpty()) {
                            logins_ = other.logins_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            // This builder already has entries, so it makes its list an owned
                            // ArrayList before appending. Example: 2 existing plus 3 from other
                            // gives 5, in that order.
                            ensureLoginsIsMutable();
                            logins_.addAll(other.logins_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.logins_.isEmpty()) {
                        // An empty field builder is dropped and replaced by other's list, the
                        // cheap path. A new field builder is created only if
                        // alwaysUseFieldBuilders requires one.
                        if (loginsBuilder_.isEmpty()) {
                            loginsBuilder_.dispose();
                            loginsBuilder_ = null;
                            logins_ = other.logins_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            loginsBuilder_ =
                                GeneratedMessage.alwaysUseFieldBuilders ?
                                    getLoginsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its entries and appends other's
                            // messages after them.
                            loginsBuilder_.addAllMessages(other.logins_);
                        }
                    }
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Always true, matching the message's check: nested Logins have no required fields.
             */
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a whole Vault and merges it. On error, the entries read before the failure
             * are still merged before the exception propagates.
             */
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                Vault parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Vault) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Bit 0x1 means logins_ is an ArrayList this builder created and may change in place.
             * When it is clear, logins_ may be shared with a message or another builder and must
             * be copied first.
             */
            public int bitField0_;

            // repeated .com.lanretro.idsc.messages.Login logins = 1;
            public java.util.List<Login> logins_ =
                java.util.Collections.emptyList();

            /**
             * Example: after mergeFrom adopted another Vault's two-entry list, the first addLogins
             * copies those two entries into a new ArrayList and sets the bit, then appends. The
             * other Vault's list is left untouched.
             */
            public final void ensureLoginsIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    logins_ = new java.util.ArrayList<Login>(logins_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Null in list mode. Once getLoginsFieldBuilder creates it, it owns the entries and
             * logins_ becomes null, so every accessor checks this field first.
             */
            public RepeatedFieldBuilder<Login, Login.Builder, LoginOrBuilder> loginsBuilder_;

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public java.util.List<Login> getLoginsList() {
                // Returns a read-only wrapper over the builder's list. The wrapper is a view, so
                // it reflects later edits made through this builder.
                if (loginsBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(logins_);
                } else {
                    return loginsBuilder_.getMessageList();
                }
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public int getLoginsCount() {
                // Counts from whichever representation currently owns the entries.
                if (loginsBuilder_ == null) {
                    return logins_.size();
                } else {
                    return loginsBuilder_.getCount();
                }
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Login getLogins(int index) {
                // Returns a built Login in both modes. In field-builder mode the entry may be
                // built from its nested builder on demand.
                if (loginsBuilder_ == null) {
                    return logins_.get(index);
                } else {
                    return loginsBuilder_.getMessage(index);
                }
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder setLogins(
                int index, Login value) {
                // Null is rejected here only in list mode. In field-builder mode the value goes
                // straight to RepeatedFieldBuilder.setMessage.
                if (loginsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureLoginsIsMutable();
                    logins_.set(index, value);
                    onChanged();
                } else {
                    loginsBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder setLogins(
                int index,
                Login.Builder builderForValue) {
                // Builds the given Login builder right away and stores the result, so later
                // changes to builderForValue do not reach this Vault.
                if (loginsBuilder_ == null) {
                    ensureLoginsIsMutable();
                    logins_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    loginsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder addLogins(Login value) {
                // Copies a shared list before appending, so messages holding the old list never
                // see the new entry.
                if (loginsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureLoginsIsMutable();
                    logins_.add(value);
                    onChanged();
                } else {
                    loginsBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder addLogins(
                int index, Login value) {
                // Inserts at index and shifts the entries after it; an index above the count
                // throws from the list.
                if (loginsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureLoginsIsMutable();
                    logins_.add(index, value);
                    onChanged();
                } else {
                    loginsBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder addLogins(
                Login.Builder builderForValue) {
                // Builds the supplied builder now; the stored entry is a snapshot of it.
                if (loginsBuilder_ == null) {
                    ensureLoginsIsMutable();
                    logins_.add(builderForValue.build());
                    onChanged();
                } else {
                    loginsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder addLogins(
                int index,
                Login.Builder builderForValue) {
                // Snapshot of the builder, inserted at index.
                if (loginsBuilder_ == null) {
                    ensureLoginsIsMutable();
                    logins_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    loginsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder addAllLogins(
                Iterable<? extends Login> values) {
                // Makes the list owned, then super.addAll appends each element of values to it in
                // iteration order.
                if (loginsBuilder_ == null) {
                    ensureLoginsIsMutable();
                    super.addAll(values, logins_);
                    onChanged();
                } else {
                    loginsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder clearLogins() {
                // Replaces the list with the shared empty list instead of clearing it in place,
                // because the old list may still be held by a built Vault.
                if (loginsBuilder_ == null) {
                    logins_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    loginsBuilder_.clear();
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Builder removeLogins(int index) {
                // Copies first if the list is shared, then removes. Entries after index shift down
                // by one.
                if (loginsBuilder_ == null) {
                    ensureLoginsIsMutable();
                    logins_.remove(index);
                    onChanged();
                } else {
                    loginsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Login.Builder getLoginsBuilder(
                int index) {
                // Forces field-builder mode, then returns a live builder for the entry. Edits to
                // it show up in this Vault builder's next build.
                return getLoginsFieldBuilder().getBuilder(index);
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public LoginOrBuilder getLoginsOrBuilder(
                int index) {
                // In field-builder mode the result may be the live nested builder rather than a
                // built message.
                if (loginsBuilder_ == null) {
                    return logins_.get(index);
                } else {
                    return loginsBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public java.util.List<? extends LoginOrBuilder>
            getLoginsOrBuilderList() {
                // Field-builder mode gives a mixed view of built entries and live builders; list
                // mode gives a read-only wrapper.
                if (loginsBuilder_ != null) {
                    return loginsBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(logins_);
                }
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Login.Builder addLoginsBuilder() {
                // Appends a new entry that starts from Login's default instance, and returns its
                // builder for filling in.
                return getLoginsFieldBuilder().addBuilder(
                    Login.getDefaultInstance());
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public Login.Builder addLoginsBuilder(
                int index) {
                // Inserts a new default entry at index and returns its builder.
                return getLoginsFieldBuilder().addBuilder(
                    index, Login.getDefaultInstance());
            }

            /**
             * repeated .com.lanretro.idsc.messages.Login logins = 1;
             */
            public java.util.List<Login.Builder>
            getLoginsBuilderList() {
                // Forces field-builder mode and returns the builders for all entries in order.
                return getLoginsFieldBuilder().getBuilderList();
            }

            /**
             * Switches to field-builder mode once. The RepeatedFieldBuilder receives the current
             * list, whether it is owned (bit 0x1), the parent for change notices, and whether this
             * builder is clean. logins_ is then nulled so that list-mode code cannot act on a
             * stale copy.
             */
            public final RepeatedFieldBuilder<Login, Login.Builder, LoginOrBuilder>
            getLoginsFieldBuilder() {
                if (loginsBuilder_ == null) {
                    loginsBuilder_ =
                        new RepeatedFieldBuilder<Login, Login.Builder, LoginOrBuilder>(
                            logins_,
                            ((bitField0_ & 0x00000001) == 0x00000001),
                            getParentForChildren(),
                            isClean());
                    logins_ = null;
                }
                return loginsBuilder_;
            }

            // @@protoc_insertion_point(builder_scope:com.lanretro.idsc.messages.Vault)
        }

        static {
            // Builds the default Vault on first use of the class, with the empty list set by
            // initFields.
            defaultInstance = new Vault(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:com.lanretro.idsc.messages.Vault)
    }

    /**
     * Read-only view shared by Token and its builder: two bytes fields (1 and 2) and one text
     * field (3), all optional.
     */
    public interface TokenOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.lanretro.idsc.messages.Token)
        com.google.protobuf.MessageOrBuilder {

        /**
         * optional bytes vaultPassword = 1;
         */
        boolean hasVaultPassword();

        /**
         * optional bytes vaultPassword = 1;
         */
        ByteString getVaultPassword();

        /**
         * optional bytes obfuscationKey = 2;
         */
        boolean hasObfuscationKey();

        /**
         * optional bytes obfuscationKey = 2;
         */
        ByteString getObfuscationKey();

        /**
         * optional string vaultPasswordStr = 3;
         */
        boolean hasVaultPasswordStr();

        /**
         * optional string vaultPasswordStr = 3;
         */
        String getVaultPasswordStr();

        /**
         * optional string vaultPasswordStr = 3;
         */
        ByteString
        getVaultPasswordStrBytes();
    }

    /**
     * Protobuf type {@code com.lanretro.idsc.messages.Token}
     */
    public static final class Token extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:com.lanretro.idsc.messages.Token)
        TokenOrBuilder {

        // Use Token.newBuilder() to construct.
        public Token(GeneratedMessage.Builder<?> builder) {
            // Takes only the unknown fields; buildPartial fills the three values and the bits.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        public Token(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Default Token: both bytes fields EMPTY, the text field "", nothing present.
         */
        public static final Token defaultInstance;

        public static Token getDefaultInstance() {
            return defaultInstance;
        }

        public Token getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public Token(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // Defaults first, so fields missing from the input read as EMPTY or "" with their bits
            // clear.
            initFields();
            UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // 10 = 1×8 + 2: field 1 as raw bytes with bit 0x1. A repeated tag
                        // overwrites the earlier value.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            vaultPassword_ = input.readBytes();
                            break;
                        }
                        // 18 = 2×8 + 2: field 2 as raw bytes with bit 0x2.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            obfuscationKey_ = input.readBytes();
                            break;
                        }
                        // 26 = 3×8 + 2: field 3 is kept as raw bytes and decoded only when
                        // getVaultPasswordStr is first called.
                        case 26: {
                            bitField0_ |= 0x00000004;
                            vaultPasswordStr_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly parsed Token is attached so that a merging builder can keep what was
                // read.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on both success and failure, so a partial Token also has its unknown
                // fields.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return IDSC.getTokenDescriptor();
        }

        public FieldAccessorTable
        internalGetFieldAccessorTable() {
            return IDSC.getTokenFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    Token.class, Builder.class);
        }

        /**
         * Parses Tokens for the static parseFrom overloads. No required fields exist, so the
         * initialization check always passes.
         */
        public static Parser<Token> PARSER =
            new AbstractParser<Token>() {

                public Token parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                    return new Token(input, extensionRegistry);
                }
            };

        @Override
        public Parser<Token> getParserForType() {
            return PARSER;
        }

        /**
         * Three presence bits in use: 0x1 for field 1, 0x2 for field 2 and 0x4 for field 3.
         */
        private int bitField0_;
        public static final int VAULTPASSWORD_FIELD_NUMBER = 1;
        private ByteString vaultPassword_;

        /**
         * optional bytes vaultPassword = 1;
         */
        public boolean hasVaultPassword() {
            // Distinguishes an absent password field from one set to EMPTY.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * optional bytes vaultPassword = 1;
         */
        public ByteString getVaultPassword() {
            // EMPTY when absent, never null.
            return vaultPassword_;
        }

        public static final int OBFUSCATIONKEY_FIELD_NUMBER = 2;
        private ByteString obfuscationKey_;

        /**
         * optional bytes obfuscationKey = 2;
         */
        public boolean hasObfuscationKey() {
            // Mask 0x2 belongs to field 2.
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * optional bytes obfuscationKey = 2;
         */
        public ByteString getObfuscationKey() {
            // Returns the stored bytes for field 2 unchanged.
            return obfuscationKey_;
        }

        public static final int VAULTPASSWORDSTR_FIELD_NUMBER = 3;
        /**
         * Holds a String or a ByteString, switched by the two getters below.
         */
        private Object vaultPasswordStr_;

        /**
         * optional string vaultPasswordStr = 3;
         */
        public boolean hasVaultPasswordStr() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * optional string vaultPasswordStr = 3;
         */
        public String getVaultPasswordStr() {
            // Decodes stored bytes and caches the String only when they are valid UTF-8. Otherwise
            // the bytes stay stored for exact re-serialisation.
            Object ref = vaultPasswordStr_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    vaultPasswordStr_ = s;
                }
                return s;
            }
        }

        /**
         * optional string vaultPasswordStr = 3;
         */
        public ByteString
        getVaultPasswordStrBytes() {
            // Encodes a stored String to UTF-8 once and caches the bytes for writeTo and
            // getSerializedSize.
            Object ref = vaultPasswordStr_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                vaultPasswordStr_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Field defaults with no presence bits, used by the parser and the default instance.
         */
        private void initFields() {
            vaultPassword_ = ByteString.EMPTY;
            obfuscationKey_ = ByteString.EMPTY;
            vaultPasswordStr_ = "";
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Token has no required fields, so the first call stores 1.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields 1 to 3 in order, each only when its bit is set, then the unknown fields.
         */
        public void writeTo(CodedOutputStream output)
            throws IOException {
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, vaultPassword_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, obfuscationKey_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getVaultPasswordStrBytes());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: vaultPassword of 16 bytes and nothing else costs 1 tag byte + 1 length byte +
         * 16 = 18, which is cached.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                    .computeBytesSize(1, vaultPassword_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                    .computeBytesSize(2, obfuscationKey_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                    .computeBytesSize(3, getVaultPasswordStrBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @SuppressWarnings("unchecked")
        @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses exactly one Token from the data.
         */
        public static Token parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Token parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Token parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Token parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Token parseFrom(InputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Token parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Length-prefixed read of one Token; null at the end of the stream.
         */
        public static Token parseDelimitedFrom(InputStream input)
            throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Token parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Token parseFrom(
            CodedInputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static Token parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the prototype's set fields and unknown fields.
         */
        public static Builder newBuilder(Token prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code com.lanretro.idsc.messages.Token}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.lanretro.idsc.messages.Token)
            TokenOrBuilder {

            public static final Descriptors.Descriptor
            getDescriptor() {
                return IDSC.getTokenDescriptor();
            }

            public FieldAccessorTable
            internalGetFieldAccessorTable() {
                return IDSC.getTokenFieldAccessorTable()
                    .ensureFieldAccessorsInitialized(
                        Token.class, Builder.class);
            }

            // Construct using com.lanretro.idsc.messages.IDSC.Token.newBuilder()
            public Builder() {
                maybeForceBuilderInitialization();
            }

            public Builder(
                BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            public static Builder create() {
                return new Builder();
            }

            /**
             * Resets all three fields and their bits, and super.clear resets the unknown fields.
             */
            public Builder clear() {
                super.clear();
                vaultPassword_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000001);
                obfuscationKey_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                vaultPasswordStr_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return IDSC.getTokenDescriptor();
            }

            public Token getDefaultInstanceForType() {
                return Token.getDefaultInstance();
            }

            /**
             * Never throws for Token, since isInitialized is always true.
             */
            public Token build() {
                Token result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies all three values, but only the bits that are set, so has methods on the
             * result match the builder.
             */
            public Token buildPartial() {
                Token result = new Token(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Example: builder bits 0x5 (fields 1 and 3) give result bits 0x5; field 2 is
                // copied as its default and stays absent.
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.vaultPassword_ = vaultPassword_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.obfuscationKey_ = obfuscationKey_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.vaultPasswordStr_ = vaultPasswordStr_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof Token) {
                    return mergeFrom((Token) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Overwrites only the fields set in other. The default instance is skipped by identity
             * since it has nothing set.
             */
            public Builder mergeFrom(Token other) {
                if (other == Token.getDefaultInstance()) {
                    return this;
                }
                if (other.hasVaultPassword()) {
                    setVaultPassword(other.getVaultPassword());
                }
                if (other.hasObfuscationKey()) {
                    setObfuscationKey(other.getObfuscationKey());
                }
                // Copies field 3's raw stored form, avoiding a decode or encode.
                if (other.hasVaultPasswordStr()) {
                    bitField0_ |= 0x00000004;
                    vaultPasswordStr_ = other.vaultPasswordStr_;
                    onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * On a parse error, the partly read Token is merged before the exception leaves.
             */
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                Token parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Token) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same bit layout as Token.bitField0_, which buildPartial depends on.
             */
            public int bitField0_;

            // optional bytes vaultPassword = 1;
            public ByteString vaultPassword_ = ByteString.EMPTY;

            /**
             * optional bytes vaultPassword = 1;
             */
            public boolean hasVaultPassword() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * optional bytes vaultPassword = 1;
             */
            public ByteString getVaultPassword() {
                return vaultPassword_;
            }

            /**
             * optional bytes vaultPassword = 1;
             */
            public Builder setVaultPassword(ByteString value) {
                // Null is refused; clearVaultPassword removes the value instead.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                vaultPassword_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes vaultPassword = 1;
             */
            public Builder clearVaultPassword() {
                // Restores EMPTY from the default instance and clears bit 0x1.
                bitField0_ = (bitField0_ & ~0x00000001);
                vaultPassword_ = getDefaultInstance().getVaultPassword();
                onChanged();
                return this;
            }

            // optional bytes obfuscationKey = 2;
            public ByteString obfuscationKey_ = ByteString.EMPTY;

            /**
             * optional bytes obfuscationKey = 2;
             */
            public boolean hasObfuscationKey() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * optional bytes obfuscationKey = 2;
             */
            public ByteString getObfuscationKey() {
                return obfuscationKey_;
            }

            /**
             * optional bytes obfuscationKey = 2;
             */
            public Builder setObfuscationKey(ByteString value) {
                // Null is refused for field 2 as well.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                obfuscationKey_ = value;
                onChanged();
                return this;
            }

            /**
             * optional bytes obfuscationKey = 2;
             */
            public Builder clearObfuscationKey() {
                // Resets field 2 to EMPTY and absent.
                bitField0_ = (bitField0_ & ~0x00000002);
                obfuscationKey_ = getDefaultInstance().getObfuscationKey();
                onChanged();
                return this;
            }

            // optional string vaultPasswordStr = 3;
            public Object vaultPasswordStr_ = "";

            /**
             * optional string vaultPasswordStr = 3;
             */
            public boolean hasVaultPasswordStr() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            /**
             * optional string vaultPasswordStr = 3;
             */
            public String getVaultPasswordStr() {
                // Lazy decode for field 3, caching only valid UTF-8.
                Object ref = vaultPasswordStr_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        vaultPasswordStr_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string vaultPasswordStr = 3;
             */
            public ByteString
            getVaultPasswordStrBytes() {
                // Encodes a stored String and caches the bytes.
                Object ref = vaultPasswordStr_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    vaultPasswordStr_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string vaultPasswordStr = 3;
             */
            public Builder setVaultPasswordStr(
                String value) {
                // Stores the String; the bytes are produced when first needed.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                vaultPasswordStr_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string vaultPasswordStr = 3;
             */
            public Builder clearVaultPasswordStr() {
                // Resets field 3 to "" and clears bit 0x4.
                bitField0_ = (bitField0_ & ~0x00000004);
                vaultPasswordStr_ = getDefaultInstance().getVaultPasswordStr();
                onChanged();
                return this;
            }

            /**
             * optional string vaultPasswordStr = 3;
             */
            public Builder setVaultPasswordStrBytes(
                ByteString value) {
                // Stores bytes for field 3 without a UTF-8 check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                vaultPasswordStr_ = value;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:com.lanretro.idsc.messages.Token)
        }

        static {
            // Builds the default Token on first use of the class.
            defaultInstance = new Token(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:com.lanretro.idsc.messages.Token)
    }

    /**
     * Read-only view of IdscCookie's three required fields. buildPartial and parsePartialFrom can
     * still produce a cookie that lacks some of them, so readers may need the has methods.
     */
    public interface IdscCookieOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.lanretro.idsc.messages.IdscCookie)
        com.google.protobuf.MessageOrBuilder {

        /**
         * required uint64 startTime = 1;
         */
        boolean hasStartTime();

        /**
         * required uint64 startTime = 1;
         */
        long getStartTime();

        /**
         * required bytes sessionKey = 2;
         */
        boolean hasSessionKey();

        /**
         * required bytes sessionKey = 2;
         */
        ByteString getSessionKey();

        /**
         * required bytes clientLocation = 3;
         */
        boolean hasClientLocation();

        /**
         * required bytes clientLocation = 3;
         */
        ByteString getClientLocation();
    }

    /**
     * Protobuf type {@code com.lanretro.idsc.messages.IdscCookie}
     */
    public static final class IdscCookie extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:com.lanretro.idsc.messages.IdscCookie)
        IdscCookieOrBuilder {

        // Use IdscCookie.newBuilder() to construct.
        public IdscCookie(GeneratedMessage.Builder<?> builder) {
            // Takes the builder's unknown fields; buildPartial then assigns the values and bits.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        public IdscCookie(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Default cookie: startTime 0, both bytes fields EMPTY, and all bits clear, so it fails
         * isInitialized.
         */
        public static final IdscCookie defaultInstance;

        public static IdscCookie getDefaultInstance() {
            return defaultInstance;
        }

        public IdscCookie getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public IdscCookie(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // Defaults go in before the loop; a field missing from the input keeps them, and
            // isInitialized later reports it.
            initFields();
            UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // 8 = 1×8 + 0: field 1 as a varint, read as unsigned 64-bit into a long.
                        // Values of 2^63 and above come back negative.
                        case 8: {
                            bitField0_ |= 0x00000001;
                            startTime_ = input.readUInt64();
                            break;
                        }
                        // 18 = 2×8 + 2: field 2 as raw bytes with bit 0x2.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            sessionKey_ = input.readBytes();
                            break;
                        }
                        // 26 = 3×8 + 2: field 3 as raw bytes with bit 0x4.
                        case 26: {
                            bitField0_ |= 0x00000004;
                            clientLocation_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The parsing constructor does not check required fields. A cookie missing some of
                // them parses here without error, and the check comes later.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return IDSC.getIdscCookieDescriptor();
        }

        public FieldAccessorTable
        internalGetFieldAccessorTable() {
            return IDSC.getIdscCookieFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    IdscCookie.class, Builder.class);
        }

        /**
         * parsePartialFrom skips the required-field check. The AbstractParser parseFrom entry
         * points apply it afterwards.
         */
        public static Parser<IdscCookie> PARSER =
            new AbstractParser<IdscCookie>() {

                public IdscCookie parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                    return new IdscCookie(input, extensionRegistry);
                }
            };

        @Override
        public Parser<IdscCookie> getParserForType() {
            return PARSER;
        }

        private int bitField0_;
        public static final int STARTTIME_FIELD_NUMBER = 1;
        /**
         * Unsigned 64-bit wire value held in a signed long.
         */
        private long startTime_;

        /**
         * required uint64 startTime = 1;
         */
        public boolean hasStartTime() {
            // Bit 0x1 must be set for the cookie to count as initialized.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * required uint64 startTime = 1;
         */
        public long getStartTime() {
            // Returns 0 when absent. hasStartTime tells that apart from an explicit 0.
            return startTime_;
        }

        public static final int SESSIONKEY_FIELD_NUMBER = 2;
        private ByteString sessionKey_;

        /**
         * required bytes sessionKey = 2;
         */
        public boolean hasSessionKey() {
            // Bit 0x2 is the second required presence check.
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * required bytes sessionKey = 2;
         */
        public ByteString getSessionKey() {
            // EMPTY when absent. A cookie with EMPTY set explicitly still passes the required
            // check.
            return sessionKey_;
        }

        public static final int CLIENTLOCATION_FIELD_NUMBER = 3;
        private ByteString clientLocation_;

        /**
         * required bytes clientLocation = 3;
         */
        public boolean hasClientLocation() {
            // Bit 0x4 is the third required presence check.
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * required bytes clientLocation = 3;
         */
        public ByteString getClientLocation() {
            // Raw bytes, returned as stored.
            return clientLocation_;
        }

        /**
         * Defaults leave all three bits clear, so the default instance reports false from
         * isInitialized.
         */
        private void initFields() {
            startTime_ = 0L;
            sessionKey_ = ByteString.EMPTY;
            clientLocation_ = ByteString.EMPTY;
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Checks the three required fields in order and stores the first failure as 0, so later
         * calls return false without rechecking. Example: a cookie parsed from bytes holding only
         * fields 1 and 2 fails at hasClientLocation.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            if (!hasStartTime()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasSessionKey()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasClientLocation()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Still guards each field by its bit, so a partial cookie from buildPartial writes only
         * what it has. Writing does not enforce the required fields.
         */
        public void writeTo(CodedOutputStream output)
            throws IOException {
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // writeUInt64 treats the long as unsigned, so a negative startTime_ is written as
                // a 10-byte varint.
                output.writeUInt64(1, startTime_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, sessionKey_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, clientLocation_);
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: startTime 1 (1 tag + 1 varint byte = 2), a 16-byte sessionKey (1 + 1 + 16 = 18)
         * and a 4-byte clientLocation (1 + 1 + 4 = 6) total 26.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                    .computeUInt64Size(1, startTime_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                    .computeBytesSize(2, sessionKey_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                    .computeBytesSize(3, clientLocation_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @SuppressWarnings("unchecked")
        @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Unlike parsePartialFrom, these overloads pass through AbstractParser's initialization
         * check. Bytes missing any of the three required fields raise
         * InvalidProtocolBufferException.
         */
        public static IdscCookie parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IdscCookie parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static IdscCookie parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IdscCookie parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static IdscCookie parseFrom(InputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static IdscCookie parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Length-prefixed read. It fails on a cookie missing a required field and returns null at
         * the end of the stream.
         */
        public static IdscCookie parseDelimitedFrom(InputStream input)
            throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static IdscCookie parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static IdscCookie parseFrom(
            CodedInputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static IdscCookie parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the fields the prototype has set, so building from an incomplete prototype
         * still fails until the gaps are filled.
         */
        public static Builder newBuilder(IdscCookie prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code com.lanretro.idsc.messages.IdscCookie}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.lanretro.idsc.messages.IdscCookie)
            IdscCookieOrBuilder {

            public static final Descriptors.Descriptor
            getDescriptor() {
                return IDSC.getIdscCookieDescriptor();
            }

            public FieldAccessorTable
            internalGetFieldAccessorTable() {
                return IDSC.getIdscCookieFieldAccessorTable()
                    .ensureFieldAccessorsInitialized(
                        IdscCookie.class, Builder.class);
            }

            // Construct using com.lanretro.idsc.messages.IDSC.IdscCookie.newBuilder()
            public Builder() {
                maybeForceBuilderInitialization();
            }

            public Builder(
                BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            public static Builder create() {
                return new Builder();
            }

            /**
             * Clears all three values and bits, leaving a builder whose build() would throw.
             */
            public Builder clear() {
                super.clear();
                startTime_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000001);
                sessionKey_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                clientLocation_ = ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return IDSC.getIdscCookieDescriptor();
            }

            public IdscCookie getDefaultInstanceForType() {
                return IdscCookie.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when any required field is unset. Use
             * buildPartial to get the incomplete message instead.
             */
            public IdscCookie build() {
                IdscCookie result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Builds without the required check; the result's has methods show which fields are
             * missing.
             */
            public IdscCookie buildPartial() {
                IdscCookie result = new IdscCookie(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                // Example: builder bits 0x3 give result bits 0x3, and the result fails
                // isInitialized at hasClientLocation.
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.startTime_ = startTime_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.sessionKey_ = sessionKey_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.clientLocation_ = clientLocation_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof IdscCookie) {
                    return mergeFrom((IdscCookie) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Overwrites only the fields set in other. Merging a complete cookie into an empty
             * builder makes the builder complete.
             */
            public Builder mergeFrom(IdscCookie other) {
                if (other == IdscCookie.getDefaultInstance()) {
                    return this;
                }
                if (other.hasStartTime()) {
                    setStartTime(other.getStartTime());
                }
                if (other.hasSessionKey()) {
                    setSessionKey(other.getSessionKey());
                }
                if (other.hasClientLocation()) {
                    setClientLocation(other.getClientLocation());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * The same three checks as the message, but not cached, because the builder's fields
             * can still change.
             */
            public final boolean isInitialized() {
                if (!hasStartTime()) {

                    return false;
                }
                if (!hasSessionKey()) {

                    return false;
                }
                if (!hasClientLocation()) {

                    return false;
                }
                return true;
            }

            /**
             * parsePartialFrom does not require the three fields, so a stream holding only some of
             * them merges without error. The check happens at build.
             */
            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                IdscCookie parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (IdscCookie) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same bit layout as IdscCookie.bitField0_; isInitialized reads these bits.
             */
            public int bitField0_;

            // required uint64 startTime = 1;
            public long startTime_;

            /**
             * required uint64 startTime = 1;
             */
            public boolean hasStartTime() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * required uint64 startTime = 1;
             */
            public long getStartTime() {
                return startTime_;
            }

            /**
             * required uint64 startTime = 1;
             */
            public Builder setStartTime(long value) {
                // No null check for a primitive; any long, including a negative one, is stored and
                // marked present.
                bitField0_ |= 0x00000001;
                startTime_ = value;
                onChanged();
                return this;
            }

            /**
             * required uint64 startTime = 1;
             */
            public Builder clearStartTime() {
                // Clears bit 0x1, so the builder fails isInitialized until startTime is set again.
                bitField0_ = (bitField0_ & ~0x00000001);
                startTime_ = 0L;
                onChanged();
                return this;
            }

            // required bytes sessionKey = 2;
            public ByteString sessionKey_ = ByteString.EMPTY;

            /**
             * required bytes sessionKey = 2;
             */
            public boolean hasSessionKey() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * required bytes sessionKey = 2;
             */
            public ByteString getSessionKey() {
                return sessionKey_;
            }

            /**
             * required bytes sessionKey = 2;
             */
            public Builder setSessionKey(ByteString value) {
                // Null is refused; an EMPTY ByteString is accepted and still satisfies the
                // required check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                sessionKey_ = value;
                onChanged();
                return this;
            }

            /**
             * required bytes sessionKey = 2;
             */
            public Builder clearSessionKey() {
                // Clears bit 0x2, making the builder incomplete again.
                bitField0_ = (bitField0_ & ~0x00000002);
                sessionKey_ = getDefaultInstance().getSessionKey();
                onChanged();
                return this;
            }

            // required bytes clientLocation = 3;
            public ByteString clientLocation_ = ByteString.EMPTY;

            /**
             * required bytes clientLocation = 3;
             */
            public boolean hasClientLocation() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            /**
             * required bytes clientLocation = 3;
             */
            public ByteString getClientLocation() {
                return clientLocation_;
            }

            /**
             * required bytes clientLocation = 3;
             */
            public Builder setClientLocation(ByteString value) {
                // Null is refused for field 3 too.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                clientLocation_ = value;
                onChanged();
                return this;
            }

            /**
             * required bytes clientLocation = 3;
             */
            public Builder clearClientLocation() {
                // Clears bit 0x4 and resets the value to EMPTY.
                bitField0_ = (bitField0_ & ~0x00000004);
                clientLocation_ = getDefaultInstance().getClientLocation();
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:com.lanretro.idsc.messages.IdscCookie)
        }

        static {
            // Builds the default cookie on first use of the class. It lacks all required fields by
            // design of initFields.
            defaultInstance = new IdscCookie(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:com.lanretro.idsc.messages.IdscCookie)
    }

    /**
     * Read-only view of ACLConsts' single text field, whose default is a fixed string rather than
     * the empty string.
     */
    public interface ACLConstsOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.lanretro.idsc.messages.ACLConsts)
        com.google.protobuf.MessageOrBuilder {

        /**
         * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
         */
        boolean hasIDSCACLGUID();

        /**
         * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
         */
        String getIDSCACLGUID();

        /**
         * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
         */
        ByteString
        getIDSCACLGUIDBytes();
    }

    /**
     * Protobuf type {@code com.lanretro.idsc.messages.ACLConsts}
     */
    public static final class ACLConsts extends
        GeneratedMessage implements
        // @@protoc_insertion_point(message_implements:com.lanretro.idsc.messages.ACLConsts)
        ACLConstsOrBuilder {

        // Use ACLConsts.newBuilder() to construct.
        public ACLConsts(GeneratedMessage.Builder<?> builder) {
            // Takes only the unknown fields; buildPartial assigns the field and its bit.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        public ACLConsts(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Default instance, whose field reads as the fixed default string while reporting itself
         * absent.
         */
        public static final ACLConsts defaultInstance;

        public static ACLConsts getDefaultInstance() {
            return defaultInstance;
        }

        public ACLConsts getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public ACLConsts(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            // Sets the default string before parsing, so input without field 1 still reads that
            // string back.
            initFields();
            UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            bitField0_ |= 0x00000001;
                            // 10 = 1×8 + 2: field 1 stored as raw bytes, decoded on first text
                            // read.
                            iDSCACLGUID_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return IDSC.getAclConstsDescriptor();
        }

        public FieldAccessorTable
        internalGetFieldAccessorTable() {
            return IDSC.getAclConstsFieldAccessorTable()
                .ensureFieldAccessorsInitialized(
                    ACLConsts.class, Builder.class);
        }

        public static Parser<ACLConsts> PARSER =
            new AbstractParser<ACLConsts>() {

                public ACLConsts parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                    return new ACLConsts(input, extensionRegistry);
                }
            };

        @Override
        public Parser<ACLConsts> getParserForType() {
            return PARSER;
        }

        private int bitField0_;
        public static final int IDSC_ACL_GUID_FIELD_NUMBER = 1;
        /**
         * Holds the default String, a String set by a builder, or bytes from the parser.
         */
        private Object iDSCACLGUID_;

        /**
         * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
         */
        public boolean hasIDSCACLGUID() {
            // False for a message where the field was never set, even though the getter still
            // returns the default string.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
         */
        public String getIDSCACLGUID() {
            // Decodes stored bytes and caches the String only for valid UTF-8.
            Object ref = iDSCACLGUID_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                    (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    iDSCACLGUID_ = s;
                }
                return s;
            }
        }

        /**
         * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
         */
        public ByteString
        getIDSCACLGUIDBytes() {
            // Encodes a stored String, including the default, to UTF-8 and caches the bytes.
            Object ref = iDSCACLGUID_;
            if (ref instanceof String) {
                ByteString b =
                    ByteString.copyFromUtf8((String) ref);
                iDSCACLGUID_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Sets the field to its declared default string but leaves the bit clear. getIDSCACLGUID
         * then returns that string while hasIDSCACLGUID reports false and writeTo omits it.
         */
        public final void initFields() {
            iDSCACLGUID_ = "F1FC15E1-0175-473a-81CD-3B640F9E03EE";
        }

        private byte memoizedIsInitialized = -1;

        /**
         * No required fields, so the first call stores 1.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * A message that never had the field set writes nothing for it. A reader gets the default
         * only from its own initFields.
         */
        public void writeTo(CodedOutputStream output)
            throws IOException {
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getIDSCACLGUIDBytes());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: with the field set to a 36-character ASCII string, the size is 1 tag byte + 1
         * length byte + 36 = 38.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                    .computeBytesSize(1, getIDSCACLGUIDBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @SuppressWarnings("unchecked")
        @Override
        public Object writeReplace()
            throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses one ACLConsts. When field 1 is absent, the result still reads the default string.
         */
        public static ACLConsts parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ACLConsts parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ACLConsts parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ACLConsts parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ACLConsts parseFrom(InputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ACLConsts parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ACLConsts parseDelimitedFrom(InputStream input)
            throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ACLConsts parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ACLConsts parseFrom(
            CodedInputStream input)
            throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ACLConsts parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(ACLConsts prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        public Builder newBuilderForType(
            BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code com.lanretro.idsc.messages.ACLConsts}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:com.lanretro.idsc.messages.ACLConsts)
            ACLConstsOrBuilder {

            public static final Descriptors.Descriptor
            getDescriptor() {
                return IDSC.getAclConstsDescriptor();
            }

            public FieldAccessorTable
            internalGetFieldAccessorTable() {
                return IDSC.getAclConstsFieldAccessorTable()
                    .ensureFieldAccessorsInitialized(
                        ACLConsts.class, Builder.class);
            }

            // Construct using com.lanretro.idsc.messages.IDSC.ACLConsts.newBuilder()
            public Builder() {
                maybeForceBuilderInitialization();
            }

            public Builder(
                BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public final void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            public static Builder create() {
                return new Builder();
            }

            /**
             * Restores the same default string as initFields and as the builder field's initial
             * value. These three places must agree, and so must clearIDSCACLGUID, which reads the
             * value from the default instance.
             */
            public Builder clear() {
                super.clear();
                iDSCACLGUID_ = "F1FC15E1-0175-473a-81CD-3B640F9E03EE";
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return IDSC.getAclConstsDescriptor();
            }

            public ACLConsts getDefaultInstanceForType() {
                return ACLConsts.getDefaultInstance();
            }

            public ACLConsts build() {
                ACLConsts result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the value and, only if set, bit 0x1. An unset field carries the default
             * string but stays absent in the result.
             */
            public ACLConsts buildPartial() {
                ACLConsts result = new ACLConsts(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.iDSCACLGUID_ = iDSCACLGUID_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof ACLConsts) {
                    return mergeFrom((ACLConsts) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Copies field 1's raw stored form only when other has it set; the default instance is
             * skipped by identity.
             */
            public Builder mergeFrom(ACLConsts other) {
                if (other == ACLConsts.getDefaultInstance()) {
                    return this;
                }
                if (other.hasIDSCACLGUID()) {
                    bitField0_ |= 0x00000001;
                    iDSCACLGUID_ = other.iDSCACLGUID_;
                    onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
                // On a parse error, the partly read message is merged before the exception leaves.
                ACLConsts parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ACLConsts) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Bit 0x1 marks field 1 as present in the builder.
             */
            public int bitField0_;

            // optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
            public Object iDSCACLGUID_ =
                "F1FC15E1-0175-473a-81CD-3B640F9E03EE";

            /**
             * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
             */
            public boolean hasIDSCACLGUID() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
             */
            public String getIDSCACLGUID() {
                // Lazy decode, caching only valid UTF-8.
                Object ref = iDSCACLGUID_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        iDSCACLGUID_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
             */
            public ByteString
            getIDSCACLGUIDBytes() {
                // Encodes and caches the bytes for the text field.
                Object ref = iDSCACLGUID_;
                if (ref instanceof String) {
                    ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                    iDSCACLGUID_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
             */
            public Builder setIDSCACLGUID(
                String value) {
                // Null is refused; setting the default string explicitly still marks the field
                // present, so it is written.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                iDSCACLGUID_ = value;
                onChanged();
                return this;
            }

            /**
             * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
             */
            public Builder clearIDSCACLGUID() {
                // Reads the reset value from the default instance, which initFields filled with
                // the same default string.
                bitField0_ = (bitField0_ & ~0x00000001);
                iDSCACLGUID_ = getDefaultInstance().getIDSCACLGUID();
                onChanged();
                return this;
            }

            /**
             * optional string IDSC_ACL_GUID = 1 [default = "F1FC15E1-0175-473a-81CD-3B640F9E03EE"];
             */
            public Builder setIDSCACLGUIDBytes(
                ByteString value) {
                // Bytes stored without a UTF-8 check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                iDSCACLGUID_ = value;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:com.lanretro.idsc.messages.ACLConsts)
        }

        static {
            // Builds the default ACLConsts on first use of the class, with the default string set
            // by initFields.
            defaultInstance = new ACLConsts(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:com.lanretro.idsc.messages.ACLConsts)
    }

    /**
     * Descriptor and accessor-table pairs, one pair per message type, set once by the static block
     * below. Each message class's getDescriptor and internalGetFieldAccessorTable reads them
     * through the getters that follow.
     */
    public static final com.google.protobuf.Descriptors.Descriptor
        loginDescriptor;
    public static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
        loginFieldAccessorTable;
    public static final com.google.protobuf.Descriptors.Descriptor
        vaultDescriptor;
    public static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
        vaultFieldAccessorTable;
    public static final com.google.protobuf.Descriptors.Descriptor
        tokenDescriptor;
    public static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
        tokenFieldAccessorTable;
    public static final com.google.protobuf.Descriptors.Descriptor
        idscCookieDescriptor;
    public static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
        idscCookieFieldAccessorTable;
    public static final com.google.protobuf.Descriptors.Descriptor
        aclConstsDescriptor;
    public static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
        aclConstsFieldAccessorTable;

    /**
     * Returns the Login descriptor set by the static block; this is null only if read before that
     * block has finished.
     */
    public static com.google.protobuf.Descriptors.Descriptor
    getLoginDescriptor() {
        return loginDescriptor;
    }

    /**
     * The table whose ensureFieldAccessorsInitialized call Login and its Builder make on first
     * reflective use.
     */
    public static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getLoginFieldAccessorTable() {
        return loginFieldAccessorTable;
    }

    /**
     * Vault's descriptor, whose field 1 refers to the Login type.
     */
    public static com.google.protobuf.Descriptors.Descriptor
    getVaultDescriptor() {
        return vaultDescriptor;
    }

    /**
     * Accessor table for Vault's single repeated field.
     */
    public static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getVaultFieldAccessorTable() {
        return vaultFieldAccessorTable;
    }

    /**
     * Token's descriptor, taken at position 2.
     */
    public static com.google.protobuf.Descriptors.Descriptor
    getTokenDescriptor() {
        return tokenDescriptor;
    }

    /**
     * Accessor table for Token's three fields.
     */
    public static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getTokenFieldAccessorTable() {
        return tokenFieldAccessorTable;
    }

    /**
     * IdscCookie's descriptor, which marks its three fields as required.
     */
    public static com.google.protobuf.Descriptors.Descriptor
    getIdscCookieDescriptor() {
        return idscCookieDescriptor;
    }

    /**
     * Accessor table for IdscCookie's three fields.
     */
    public static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getIdscCookieFieldAccessorTable() {
        return idscCookieFieldAccessorTable;
    }

    /**
     * ACLConsts' descriptor, which carries the field's default value.
     */
    public static com.google.protobuf.Descriptors.Descriptor
    getAclConstsDescriptor() {
        return aclConstsDescriptor;
    }

    /**
     * Accessor table for the single ACLConsts field.
     */
    public static com.google.protobuf.GeneratedMessage.FieldAccessorTable
    getAclConstsFieldAccessorTable() {
        return aclConstsFieldAccessorTable;
    }

    /**
     * Returns the file-level descriptor that all five message descriptors are taken from.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return fileDescriptor;
    }

    /**
     * Set by the assigner callback while the static block builds the file descriptor. It is not
     * final because it is assigned from inside that callback.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
        fileDescriptor;

    static {
        // Serialized description of the five message types, passed in parts to the library, which
        // builds the file descriptor from them. It must describe the same field numbers and types
        // that the classes above read and write.
        String[] descriptorData = {
            "\n\nIDSC.proto\022\032com.symantec.idsc.messages" +
                "\"\306\002\n\005Login\022\023\n\013internalKey\030\001 \001(\014\022\020\n\010site" +
                "Name\030\002 \001(\014\022\020\n\010userName\030\003 \001(\014\022\020\n\010passwor" +
                "d\030\004 \001(\014\022\013\n\003url\030\005 \001(\014\022\017\n\007favIcon\030\006 \001(\014\022" +
                "\016\n\006folder\030\007 \001(\014\022\016\n\006secure\030\010 \001(\r\022\021\n\tauto" +
                "_fill\030\t \001(\r\022\023\n\013auto_submit\030\n \001(\r\022\026\n\016inte" +
                "rnalKeyStr\030\013 \001(\t\022\023\n\013siteNameStr\030\014 \001(\t\022\023\n" +
                "\013userNameStr\030\r \001(\t\022\023\n\013passwordStr\030\016 \001(\t" +
                "\022\016\n\006urlStr\030\017 \001(\t\022\022\n\nfavIconStr\030\020 \001(\t\022\021\n" +
                "\tfolderStr\030\021 \001(\t\":\n\005Vault\0221\n\006logins\030\001 \003(",
            "\0132!.com.symantec.idsc.messages.Login\"P\n\005" +
                "Token\022\025\n\rvaultPassword\030\001 \001(\014\022\026\n\016obfuscat" +
                "ionKey\030\002 \001(\014\022\030\n\020vaultPasswordStr\030\003 \001(\t\"" +
                "K\n\nIdscCookie\022\021\n\tstartTime\030\001 \002(\004\022\022\n\nsess" +
                "ionKey\030\002 \002(\014\022\026\n\016clientLocation\030\003 \002(\014\"H\n\t" +
                "ACLConsts\022;\n\rIDSC_ACL_GUID\030\001 \001(\t:$F1FC15" +
                "E1-0175-473a-81CD-3B640F9E03EEB\036\n\032com.sym" +
                "antec.idsc.messagesH\001"
        };
        // Callback the library invokes with the built descriptor. It records the root in
        // fileDescriptor and returns null, so no extension registry is supplied.
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
            new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                public ExtensionRegistry assignDescriptors(
                    Descriptors.FileDescriptor root) {
                    fileDescriptor = root;
                    return null;
                }
            };
        // Builds the file descriptor with an empty dependency array, so the data cannot refer to
        // types declared in any other file.
        com.google.protobuf.Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                new com.google.protobuf.Descriptors.FileDescriptor[]{
                }, assigner);
        // Message types are taken by position, 0 to 4. The names in each accessor table follow the
        // field order; "InternalKey", for example, matches getInternalKey, hasInternalKey and
        // setInternalKey, and so on through "FolderStr".
        loginDescriptor = getDescriptor().getMessageTypes().get(0);
        loginFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(
            loginDescriptor,
            new String[]{"InternalKey", "SiteName", "UserName", "Password", "Url", "FavIcon", "Folder", "Secure", "AutoFill", "AutoSubmit", "InternalKeyStr", "SiteNameStr", "UserNameStr", "PasswordStr", "UrlStr", "FavIconStr", "FolderStr",});
        // One name, "Logins", resolved to getLoginsList, getLoginsCount, addLogins and the other
        // repeated-field methods.
        vaultDescriptor = getDescriptor().getMessageTypes().get(1);
        vaultFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(
            vaultDescriptor,
            new String[]{"Logins",});
        // Names for Token's fields 1 to 3, in field order.
        tokenDescriptor = getDescriptor().getMessageTypes().get(2);
        tokenFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(
            tokenDescriptor,
            new String[]{"VaultPassword", "ObfuscationKey", "VaultPasswordStr",});
        // Names for IdscCookie's fields 1 to 3, in field order.
        idscCookieDescriptor = getDescriptor().getMessageTypes().get(3);
        idscCookieFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(
            idscCookieDescriptor,
            new String[]{"StartTime", "SessionKey", "ClientLocation",});
        // The name "IDSCACLGUID" must match getIDSCACLGUID and setIDSCACLGUID exactly. A mismatch
        // shows up only when reflection first touches this table.
        aclConstsDescriptor = getDescriptor().getMessageTypes().get(4);
        aclConstsFieldAccessorTable = new com.google.protobuf.GeneratedMessage.FieldAccessorTable(
            aclConstsDescriptor,
            new String[]{"IDSCACLGUID",});
    }

    // @@protoc_insertion_point(outer_class_scope)
}
