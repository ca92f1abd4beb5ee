/*
 * Supplies two protobuf enums, DSMessage for data store request kinds and DSError for error codes,
 * each mapping wire numbers to constants and back and linking constants to their runtime
 * descriptors. The static block builds the file descriptor from serialized data plus the
 * BaseConsts descriptor it depends on, and its assigner stores the result in the shared descriptor
 * field. Each enum's getDescriptor reads that field and picks its own type by position, so
 * descriptor lookups depend on the static block having run.
 */
package com.lanretro.oxygen.datastore.messages;

public final class DataStoreConsts {
  /**
   * The body is empty, so the registry is left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  /**
   * Protobuf enum {@code com.lanretro.oxygen.datastore.constants.DSMessage}
   */
  public enum DSMessage
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>MSG_CREATE_PBAG_REQUEST = 32;</code>
     */
    MSG_CREATE_PBAG_REQUEST(0, 32),
    /**
     * <code>MSG_UPDATE_PBAG_REQUEST = 33;</code>
     */
    MSG_UPDATE_PBAG_REQUEST(1, 33),
    /**
     * <code>MSG_DELETE_PBAG_REQUEST = 34;</code>
     */
    MSG_DELETE_PBAG_REQUEST(2, 34),
    /**
     * <code>MSG_READ_PBAG_REQUEST = 37;</code>
     */
    MSG_READ_PBAG_REQUEST(3, 37),
    /**
     * <code>MSG_GET_CHANGE_LIST_REQUEST = 39;</code>
     */
    MSG_GET_CHANGE_LIST_REQUEST(4, 39),
    /**
     * <code>MSG_READ_HIERARCHY_REQUEST = 40;</code>
     */
    MSG_READ_HIERARCHY_REQUEST(5, 40),
    /**
     * <code>MSG_READ_PBAG_MULTI_REQUEST = 41;</code>
     */
    MSG_READ_PBAG_MULTI_REQUEST(6, 41),
    /**
     * <code>MSG_PUT_PBAG_MULTI_REQUEST = 42;</code>
     */
    MSG_PUT_PBAG_MULTI_REQUEST(7, 42),
    /**
     * <code>MSG_GET_CHANGE_LIST_REQUESTv2 = 43;</code>
     */
    MSG_GET_CHANGE_LIST_REQUESTv2(8, 43),
    /**
     * Each constant takes its position in the descriptor's value list and its wire number; these
     * differ because the numbers have gaps, e.g. MSG_READ_PBAG_REQUEST is position 3 but number
     * 37.
     */
    ;

    /**
     * <code>MSG_CREATE_PBAG_REQUEST = 32;</code>
     */
    public static final int MSG_CREATE_PBAG_REQUEST_VALUE = 32;
    /**
     * <code>MSG_UPDATE_PBAG_REQUEST = 33;</code>
     */
    public static final int MSG_UPDATE_PBAG_REQUEST_VALUE = 33;
    /**
     * <code>MSG_DELETE_PBAG_REQUEST = 34;</code>
     */
    public static final int MSG_DELETE_PBAG_REQUEST_VALUE = 34;
    /**
     * <code>MSG_READ_PBAG_REQUEST = 37;</code>
     */
    public static final int MSG_READ_PBAG_REQUEST_VALUE = 37;
    /**
     * <code>MSG_GET_CHANGE_LIST_REQUEST = 39;</code>
     */
    public static final int MSG_GET_CHANGE_LIST_REQUEST_VALUE = 39;
    /**
     * <code>MSG_READ_HIERARCHY_REQUEST = 40;</code>
     */
    public static final int MSG_READ_HIERARCHY_REQUEST_VALUE = 40;
    /**
     * <code>MSG_READ_PBAG_MULTI_REQUEST = 41;</code>
     */
    public static final int MSG_READ_PBAG_MULTI_REQUEST_VALUE = 41;
    /**
     * <code>MSG_PUT_PBAG_MULTI_REQUEST = 42;</code>
     */
    public static final int MSG_PUT_PBAG_MULTI_REQUEST_VALUE = 42;
    /**
     * <code>MSG_GET_CHANGE_LIST_REQUESTv2 = 43;</code>
     */
    public static final int MSG_GET_CHANGE_LIST_REQUESTv2_VALUE = 43;


    /**
     * Returns the wire number, not the ordinal: MSG_CREATE_PBAG_REQUEST gives 32, not 0.
     */
    public final int getNumber() { return value; }

    /**
     * Maps a wire number back to its constant and returns null for any number not listed, such as
     * 35, 36, 38 or anything below 32 or above 43, so callers must handle null.
     */
    public static DSMessage valueOf(int value) {
      switch (value) {
        case 32: return MSG_CREATE_PBAG_REQUEST;
        case 33: return MSG_UPDATE_PBAG_REQUEST;
        case 34: return MSG_DELETE_PBAG_REQUEST;
        case 37: return MSG_READ_PBAG_REQUEST;
        case 39: return MSG_GET_CHANGE_LIST_REQUEST;
        case 40: return MSG_READ_HIERARCHY_REQUEST;
        case 41: return MSG_READ_PBAG_MULTI_REQUEST;
        case 42: return MSG_PUT_PBAG_MULTI_REQUEST;
        case 43: return MSG_GET_CHANGE_LIST_REQUESTv2;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<DSMessage>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Lets the protobuf runtime resolve numbers to constants through the same valueOf(int), so
     * unknown numbers also yield null there.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<DSMessage>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<DSMessage>() {
            public DSMessage findValueByNumber(int number) {
              return DSMessage.valueOf(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Relies on index matching this constant's position in the descriptor's value list.
      return getDescriptor().getValues().get(index);
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // DSMessage is the first enum type in the file descriptor, DSError the second.
      return com.lanretro.oxygen.datastore.messages.DataStoreConsts.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() allocates a new array on each call.
     */
    public static final DSMessage[] VALUES = values();

    public static DSMessage valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      // Descriptors are compared by identity, so a value descriptor from any other enum type is
      // rejected.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Works because the constants are declared in descriptor order, so a descriptor index of 3
      // selects MSG_READ_PBAG_REQUEST.
      return VALUES[desc.getIndex()];
    }

    /**
     * Position of this constant in the descriptor's value list.
     */
    private final int index;
    /**
     * Wire number sent and received in messages.
     */
    private final int value;

    private DSMessage(int index, int value) {
      this.index = index;
      this.value = value;
    }
  }

  /**
   * Protobuf enum {@code com.lanretro.oxygen.datastore.constants.DSError}
   */
  public enum DSError
      implements com.google.protobuf.ProtocolMessageEnum {
    /**
     * <code>ERR_PBAG_ALREADY_EXISTS = 32;</code>
     */
    ERR_PBAG_ALREADY_EXISTS(0, 32),
    /**
     * <code>ERR_PBAG_DOES_NOT_EXIST = 33;</code>
     */
    ERR_PBAG_DOES_NOT_EXIST(1, 33),
    /**
     * <code>ERR_NEWER_PBAG_ON_SERVER = 34;</code>
     */
    ERR_NEWER_PBAG_ON_SERVER(2, 34),
    /**
     * Same index-and-number scheme as DSMessage; here the numbers are contiguous, so index plus 32
     * equals the number.
     */
    ;

    /**
     * <code>ERR_PBAG_ALREADY_EXISTS = 32;</code>
     */
    public static final int ERR_PBAG_ALREADY_EXISTS_VALUE = 32;
    /**
     * <code>ERR_PBAG_DOES_NOT_EXIST = 33;</code>
     */
    public static final int ERR_PBAG_DOES_NOT_EXIST_VALUE = 33;
    /**
     * <code>ERR_NEWER_PBAG_ON_SERVER = 34;</code>
     */
    public static final int ERR_NEWER_PBAG_ON_SERVER_VALUE = 34;


    public final int getNumber() { return value; }

    /**
     * Returns null for any number other than 32, 33 or 34.
     */
    public static DSError valueOf(int value) {
      switch (value) {
        case 32: return ERR_PBAG_ALREADY_EXISTS;
        case 33: return ERR_PBAG_DOES_NOT_EXIST;
        case 34: return ERR_NEWER_PBAG_ON_SERVER;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<DSError>
        internalGetValueMap() {
      return internalValueMap;
    }
    public static com.google.protobuf.Internal.EnumLiteMap<DSError>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<DSError>() {
            public DSError findValueByNumber(int number) {
              return DSError.valueOf(number);
            }
          };

    public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
      // Position 1 follows DSMessage at position 0 in the file descriptor.
      return com.lanretro.oxygen.datastore.messages.DataStoreConsts.getDescriptor().getEnumTypes().get(1);
    }

    public static final DSError[] VALUES = values();

    public static DSError valueOf(
        com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // A descriptor index of 2 selects ERR_NEWER_PBAG_ON_SERVER.
      return VALUES[desc.getIndex()];
    }

    private final int index;
    private final int value;

    private DSError(int index, int value) {
      this.index = index;
      this.value = value;
    }
  }

  /**
   * Called only by the assigner in the static block; stores the built root so both enums'
   * getDescriptor can reach it.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      assignDescriptor(com.google.protobuf.Descriptors.FileDescriptor root) {
    descriptor = root;
    return root;
  }

  /**
   * Returns the descriptor that the static block stored through assignDescriptor.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  public static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor, split into concatenated literals; the runtime parses it as a
    // whole.
    String[] descriptorData = {
      "\n\025DataStoreConsts.proto\022\'com.lanretro.ox" +
      "ygen.datastore.constants\032\020BaseConsts.pro" +
      "to*\242\002\n\tDSMessage\022\033\n\027MSG_CREATE_PBAG_REQU" +
      "EST\020 \022\033\n\027MSG_UPDATE_PBAG_REQUEST\020!\022\033\n\027M" +
      "SG_DELETE_PBAG_REQUEST\020\"\022\031\n\025MSG_READ_PBA" +
      "G_REQUEST\020%\022\037\n\033MSG_GET_CHANGE_LIST_REQUE" +
      "ST\020\'\022\036\n\032MSG_READ_HIERARCHY_REQUEST\020(\022\037\n\033" +
      "MSG_READ_PBAG_MULTI_REQUEST\020)\022\036\n\032MSG_PUT" +
      "_PBAG_MULTI_REQUEST\020*\022!\n\035MSG_GET_CHANGE_" +
      "LIST_REQUESTv2\020+*a\n\007DSError\022\033\n\027ERR_PBAG" +
      "_ALREADY_EXISTS\020 \022\033\n\027ERR_PBAG_DOES_NOT_E" +
      "XIST\020!\022\034\n\030ERR_NEWER_PBAG_ON_SERVER\020\"B*\n&" +
      "com.lanretro.oxygen.datastore.messagesH\001",
    };
    // Callback run once the descriptor is built; it records the root and returns null because no
    // extensions need registering.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            DataStoreConsts.assignDescriptor(root);
            return null;
          }
    };
    // Parses the data, resolves it against the BaseConsts descriptor listed as a dependency, then
    // invokes the assigner, so the descriptor field is set only after this call.
    com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.lanretro.oxygen.messages.BaseConsts.getDescriptor(),
        }, assigner);
    com.lanretro.oxygen.messages.BaseConsts.getDescriptor();
  }
}
