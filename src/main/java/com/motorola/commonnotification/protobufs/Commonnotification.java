/*
 * Builds the protobuf file descriptor once, when the class loads, from embedded serialized data,
 * and exposes the ErrorCode enum that protobuf code uses to map wire numbers to constants. The
 * outer static block parses the descriptor and stores it through a callback. ErrorCode's static
 * block calls the outer getDescriptor so that this parsing has already run before the enum looks
 * up its own descriptor, which it reads as the first enum type of that file. Each constant carries
 * a zero-based position in the descriptor and a wire number one higher. Lookups go either from a
 * number or from a value descriptor.
 */
package com.motorola.commonnotification.protobufs;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class Commonnotification {
	private Commonnotification() {
	}

	/**
	 * Has an empty body, so the given registry is left unchanged.
	 */
	public static void registerAllExtensions(ExtensionRegistry registry) {
	}

	/**
	 * Each constant's first argument is its position in the descriptor's value list and the second
	 * is its wire number; for example NOTIFICATION_FORBIDDEN sits at position 13 with number 14.
	 */
	public static enum ErrorCode implements ProtocolMessageEnum {
		OK(0, 1),
		NOTIFICATION_INVALID_ARGUMENTS(1, 2),
		NOTIFICATION_REQUEST_PARSE_ERROR(2, 3),
		NOTIFICATION_MISSING_REQUIRED_FIELDS(3, 4),
		NOTIFICATION_INVALID_APP_ID(4, 5),
		NOTIFICATION_INVALID_DEVICE_GUID(5, 6),
		NOTIFICATION_INVALID_CRITERIA(6, 7),
		NOTIFICATION_SERVER_INTERNAL_ERROR(7, 8),
		NOTIFICATION_FIELD_FORMAT_ERROR(8, 9),
		NOTIFICATION_DATABASE_ERROR(9, 10),
		NOTIFICATION_UNKNOWN_ERROR(10, 11),
		NOTIFICATION_BAD_QUERY(11, 12),
		NOTIFICATION_IO_ERROR(12, 13),
		NOTIFICATION_FORBIDDEN(13, 14),
		NOTIFICATION_SERVICE_UNAVAILABLE(14, 15);

		static {
			// Lets protobuf map a parsed number to a constant; it delegates to valueOf(int), so an
			// unknown number yields null rather than an exception.
			internalValueMap = new Internal.EnumLiteMap<ErrorCode>() {
				public Commonnotification.ErrorCode findValueByNumber(int number) {
					return Commonnotification.ErrorCode.valueOf(number);
				}
			};
			// The constants must appear in the same order as their descriptor positions, because
			// valueOf(EnumValueDescriptor) indexes this array by the descriptor's index.
			VALUES = new ErrorCode[] { OK, NOTIFICATION_INVALID_ARGUMENTS,
					NOTIFICATION_REQUEST_PARSE_ERROR, NOTIFICATION_MISSING_REQUIRED_FIELDS,
					NOTIFICATION_INVALID_APP_ID, NOTIFICATION_INVALID_DEVICE_GUID,
					NOTIFICATION_INVALID_CRITERIA, NOTIFICATION_SERVER_INTERNAL_ERROR,
					NOTIFICATION_FIELD_FORMAT_ERROR, NOTIFICATION_DATABASE_ERROR,
					NOTIFICATION_UNKNOWN_ERROR, NOTIFICATION_BAD_QUERY, NOTIFICATION_IO_ERROR,
					NOTIFICATION_FORBIDDEN,

					NOTIFICATION_SERVICE_UNAVAILABLE };

			// Referring to the outer class forces its static block to run, so the file descriptor
			// exists before getDescriptor below reads it.
			Commonnotification.getDescriptor();
		}

		/**
		 * Maps a wire number to its constant: 1 gives OK and 15 gives
		 * NOTIFICATION_SERVICE_UNAVAILABLE, while anything outside 1..15, such as 0 or 16, falls
		 * to default and returns null.
		 */
		public static ErrorCode valueOf(int value) {
			ErrorCode code;
			switch (value) {
			default:
				code = null;
				break;

			case 1:
				code = OK;
				break;

			case 2:
				code = NOTIFICATION_INVALID_ARGUMENTS;
				break;

			case 3:
				code = NOTIFICATION_REQUEST_PARSE_ERROR;
				break;

			case 4:
				code = NOTIFICATION_MISSING_REQUIRED_FIELDS;
				break;

			case 5:
				code = NOTIFICATION_INVALID_APP_ID;
				break;

			case 6:
				code = NOTIFICATION_INVALID_DEVICE_GUID;
				break;

			case 7:
				code = NOTIFICATION_INVALID_CRITERIA;
				break;

			case 8:
				code = NOTIFICATION_SERVER_INTERNAL_ERROR;
				break;

			case 9:
				code = NOTIFICATION_FIELD_FORMAT_ERROR;
				break;

			case 10:
				code = NOTIFICATION_DATABASE_ERROR;
				break;

			case 11:
				code = NOTIFICATION_UNKNOWN_ERROR;
				break;

			case 12:
				code = NOTIFICATION_BAD_QUERY;
				break;

			case 13:
				code = NOTIFICATION_IO_ERROR;
				break;

			case 14:
				code = NOTIFICATION_FORBIDDEN;
				break;

			case 15:
				code = NOTIFICATION_SERVICE_UNAVAILABLE;
			}


			return code;
		}

		private static Internal.EnumLiteMap<ErrorCode> internalValueMap;
		private static final ErrorCode[] VALUES;
		private final int index;
		private final int value;

		private ErrorCode(int index, int value) {
			this.index = index;
			this.value = value;
		}

		public static Internal.EnumLiteMap<ErrorCode> internalGetValueMap() {
			return internalValueMap;
		}

		public final Descriptors.EnumDescriptor getDescriptorForType() {

			return getDescriptor();
		}

		/**
		 * Reads this enum as entry 0 of the file's enum types.
		 */
		public static final Descriptors.EnumDescriptor getDescriptor() {
			return (Descriptors.EnumDescriptor) Commonnotification.getDescriptor().getEnumTypes().get(0);
		}

		public final int getNumber() {
			return this.value;
		}

		public final Descriptors.EnumValueDescriptor getValueDescriptor() {

			// Looks up by the zero-based index, not the wire number, because the descriptor lists
			// values by position; OK is entry 0 even though its number is 1.
			return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(this.index);
		}

		/**
		 * Rejects a descriptor from any other enum type with IllegalArgumentException, then
		 * returns the constant at that descriptor's position.
		 */
		public static ErrorCode valueOf(Descriptors.EnumValueDescriptor desc) {
			if (desc.getType() != getDescriptor()) {
				throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
			}
			return VALUES[desc.getIndex()];
		}
	}

	/**
	 * Set once by the assigner callback during the static block below; it is null until that block
	 * has finished.
	 */
	private static Descriptors.FileDescriptor descriptor;

	static {
		// Serialized descriptor for the whole file, parsed below with no dependency files.
		String[] DescriptorData = {
				"\n\030commonnotification.proto*\u00f8\003\n\tErrorCode\022\006\n\002OK\020\001\022\"\n\036NOTIFICATION_INVALID_ARGUMENTS\020\002\022$\n NOTIFICATION_REQUEST_PARSE_ERROR\020\003\022(\n$NOTIFICATION_MISSING_REQUIRED_FIELDS\020\004\022\037\n\033NOTIFICATION_INVALID_APP_ID\020\005\022$\n NOTIFICATION_INVALID_DEVICE_GUID\020\006\022!\n\035NOTIFICATION_INVALID_CRITERIA\020\007\022&\n\"NOTIFICATION_SERVER_INTERNAL_ERROR\020\b\022#\n\037NOTIFICATION_FIELD_FORMAT_ERROR\020\t\022\037\n\033NOTIFICATION_DATABASE_ERROR\020\n\022\036\n\032NOTIFICATION_UNKNOWN_ERROR\020\013\022\032\n\026NOTIFICATION_BAD_QUERY\020\f\022\031\n\025NOTIFICATION_IO_ERROR\020\r\022\032\n\026NOTIFICATION_FORBIDDEN\020\016\022$\n NOTIFICATION_SERVICE_UNAVAILABLE\020\017B-\n)com.motorola.commonnotification.protobufsH\001" };
		// The builder hands the parsed root descriptor to this callback, which only stores it and
		// returns null instead of an extension registry.
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
				Commonnotification.descriptor = root;
				return null;
			}
		};
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
				DescriptorData,
				new Descriptors.FileDescriptor[0],
				assigner);
	}

	public static Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Has an empty body; because calling a static method first runs the class's static
	 * initializer, a call here is enough to get the descriptor built.
	 */
	public static void internalForceInit() {
	}
}
