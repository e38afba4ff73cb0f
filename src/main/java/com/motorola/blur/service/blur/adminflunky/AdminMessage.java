/*
 * Holds one admin message and carries it across process boundaries as a Parcelable. writeToParcel
 * writes the fields in a fixed order, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that same order. Enums and the email-verification protocol values travel as
 * their name strings and are turned back with valueOf. The two byte arrays travel with a length
 * prefix.
 */
package com.motorola.blur.service.blur.adminflunky;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.apps.adminfeed.protocol.gpb.AdminFeedProtocol;
import com.motorola.blur.service.apps.emailverification.appID.protocol.EmailverificationAppIDProtocol;

public class AdminMessage implements Parcelable {
        
	/**
	 * Each type is a distinct single bit, from 0x1 up to 0x80, so all eight values fit in the low
	 * byte of mType.
	 */
	public static final int MESSAGE_TYPE_NOTIFY = 0x1;
	public static final int MESSAGE_TYPE_RESET_PASSWORD = 0x2;
	public static final int MESSAGE_TYPE_OTA_UPDATE = 0x4;
	public static final int MESSAGE_TYPE_WIPE_DEVICE = 0x8;
	public static final int MESSAGE_TYPE_LOCK_DEVICE = 0x10;
	public static final int MESSAGE_TYPE_MOTHER_MESSAGE = 0x20;
	public static final int MESSAGE_TYPE_NAG = 0x40;
	public static final int MESSAGE_TYPE_EMAIL_VERIFY = 0x80;
	
	public enum Priority {
		NONE,
		LOW,
		MEDIUM,
		HIGH
	}
	
	public enum MotherMessages {
	    NONE,
	    NEED_UPGRADE_NONE_FOUND,
	    ACCOUNT_DISABLED,
	    PASSWORD_MISMATCH,
	    ACCOUNT_DELETED,
	    WRONG_DEVICE,
	    EVERYTHING_IS_PEACHY
	}
	
	private int mType;
	private String mProvider;
	private String mSummary;
	private String mBody;
	private String mUrl;
	private long mPostedTime;
	private long mGoodUntil;
	private String mResetPasswordServiceName;
	private Priority mPriority;	
	private String mIcon;
	private byte[] mData;
	private byte[] mAddOnOTAInfo;
	private MotherMessages mMotherMessage;
	private boolean mNag;
	private String mPin;
	private String mEmailVerifyStatusCode;
	private String mEmailVerifyAppId;
	private String mEmailVerifyEmail;
	private boolean isHtml;
	private String action;
    private String buttonText;
	
	/**
	 * Starts both enums at NONE so writeToParcel has a name to write; the other fields keep Java
	 * defaults.
	 */
	public AdminMessage() {
		mPriority = Priority.NONE;
		mData = null;
		mMotherMessage = MotherMessages.NONE;
	}
	
	private AdminMessage(Parcel parcel) {
		mType = parcel.readInt();
		mProvider = parcel.readString();
		mSummary = parcel.readString();
		mBody = parcel.readString();
		mUrl = parcel.readString();
		// Reads back the name written by mPriority.toString(); valueOf throws if the name matches
		// no constant.
		mPriority = Priority.valueOf(parcel.readString());
		mPostedTime = parcel.readLong();
		mGoodUntil = parcel.readLong();
		mResetPasswordServiceName = parcel.readString();
		mIcon = parcel.readString();
		// A length of 0 means the writer had a null or empty array, so mData is left null; an
		// empty array therefore comes back as null.
		int b_len = parcel.readInt();
		if(b_len > 0) {
			mData = new byte[b_len];
			// readByteArray needs an array of exactly the written size, which is why the length
			// was written first.
			parcel.readByteArray(mData);
		}
		mMotherMessage = MotherMessages.valueOf(parcel.readString());
		// Booleans travel as a single byte, 1 for true and 0 for false.
		mNag = parcel.readByte() == 1;
		mPin = parcel.readString();
		mEmailVerifyStatusCode = parcel.readString();
		mEmailVerifyAppId = parcel.readString();
		mEmailVerifyEmail = parcel.readString();
		b_len = parcel.readInt();
		if (b_len > 0) {
			mAddOnOTAInfo = new byte[b_len];
			parcel.readByteArray(mAddOnOTAInfo);
		}
		isHtml = parcel.readByte() == 1;
		action = parcel.readString();
		// These last fields must stay last on both sides; a new field has to be appended at the
		// same spot here and in writeToParcel.
		buttonText = parcel.readString();
	}
	
	public void setType(int type) {
		mType = type;
	}
	
	public int getType() {
		return mType;
	}
	
	public void setProvider(String prov) {
		mProvider = prov;
	}
	
	public String getProvider() {
		return mProvider;
	}
	
	public void setSummary(String sum) {
		mSummary = sum;
	}
	
	public String getSummary() {
		return mSummary;
	}
	
	public void setBody(String body) {
		mBody = body;
	}
	
	public String getBody() {
		return mBody;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setPriority(Priority pri) {
		mPriority = pri;
	}
	
	public Priority getPriority() {
		return mPriority;
	}
	
	public void setIcon(String icon) {
		mIcon = icon;
	}
	
	public String getIcon() {
		return mIcon;
	}
	
	public void setPostedTime(long time) {
		mPostedTime = time;
	}
	
	public long getPostedTime() {
		return mPostedTime;
	}
	
	public void setGoodUntil(long good) {
		mGoodUntil = good;
	}
	
	public long getGoodUntil() {
		return mGoodUntil;
	}
	
	public void setResetPasswordServiceName(String name) {
		mResetPasswordServiceName = name;
	}
	
	public String getResetPasswordServiceName() {
		return mResetPasswordServiceName;
	}
	
	/**
	 * Null or empty input is ignored and the earlier array kept, so this setter can't clear mData.
	 */
	public void setBytes(byte[] b) {
		if(b != null && b.length > 0) {
			mData = b;
		}
	}
	
	public byte[] getBytes() {
		return mData;
	}
	
	/**
	 * Unlike setBytes, this stores null or empty arrays as given; both still parcel as length 0.
	 */
	public void setAdditionalOTAInformation(byte[] addonInfo) {
		mAddOnOTAInfo = addonInfo;
	}
	
	public byte[] getAdditionalOTAInformation() {
		return mAddOnOTAInfo;
	}

	
	public void setMotherMessage(MotherMessages msg) {
		mMotherMessage = msg;
	}
	
	public MotherMessages getMotherMessage() {
		return mMotherMessage;
	}
	
	public void setNag(boolean nag) {
		mNag = nag;
	}
	
	public boolean getNag() {
		return mNag;
	}
	
	public void setPin(String pin) {
		mPin = pin;
	}
	
	public String getPin() {
		return mPin;
	}
	
	public void setEmailVerifyStatusCode(
	                AdminFeedProtocol.EmailVerificationNotify.StatusCode statusCode) {
            // Stored as the constant's name so it parcels as a plain string; the getter below
            // turns it back with valueOf.
            mEmailVerifyStatusCode = statusCode.toString();
	}
	
	public AdminFeedProtocol.EmailVerificationNotify.StatusCode getEmailVerifyStatusCode() {
            return AdminFeedProtocol.EmailVerificationNotify.StatusCode.valueOf(
                            mEmailVerifyStatusCode);
	}
	
	public void setEmailVerifyAppId(EmailverificationAppIDProtocol.AppID id) {
            // Kept as the constant's name, like the status code, and restored with valueOf.
            mEmailVerifyAppId = id.toString();
	}
	
	public EmailverificationAppIDProtocol.AppID getEmailVerifyAppId() {
            return EmailverificationAppIDProtocol.AppID.valueOf(mEmailVerifyAppId);
	}
	
	public void setEmailVerifyEmail(String email) {
            mEmailVerifyEmail = email;
	}
	
    public String getEmailVerifyEmail() {
        return mEmailVerifyEmail;
    }
	
	/**
	 * Returns 0 because nothing special such as a file descriptor is written to the parcel.
	 */
	public int describeContents() {
		return 0;
	}


	public boolean isHtml() {
		return isHtml;
	}

	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * The order of writes here must match the Parcel constructor step for step, or later fields
	 * are read from the wrong place. For example, swapping mPostedTime and mGoodUntil would
	 * silently swap the two times on the reading side.
	 */
	public void writeToParcel(Parcel parcel, int paramInt) {
		parcel.writeInt(mType);
		parcel.writeString(mProvider);
		parcel.writeString(mSummary);
		parcel.writeString(mBody);
		parcel.writeString(mUrl);
		parcel.writeString(mPriority.toString());
		parcel.writeLong(mPostedTime);
		parcel.writeLong(mGoodUntil);
		parcel.writeString(mResetPasswordServiceName);
		parcel.writeString(mIcon);
		// Writes 0 for a null or empty array so the reader skips allocating; otherwise the length
		// comes first, so a 16-byte array writes 16 and then the bytes.
		if(mData != null && mData.length > 0) {
			parcel.writeInt(mData.length);
			parcel.writeByteArray(mData);
		} else
			parcel.writeInt(0);
		parcel.writeString(mMotherMessage.toString());
		parcel.writeByte((byte) (mNag ? 1 : 0));
		parcel.writeString(mPin);
		parcel.writeString(mEmailVerifyStatusCode);
		parcel.writeString(mEmailVerifyAppId);
		parcel.writeString(mEmailVerifyEmail);
		if (mAddOnOTAInfo != null && mAddOnOTAInfo.length > 0) {
			parcel.writeInt(mAddOnOTAInfo.length);
			parcel.writeByteArray(mAddOnOTAInfo);
		} else
			parcel.writeInt(0);
		parcel.writeByte((byte) (isHtml ? 1 : 0));
		parcel.writeString(action);
		parcel.writeString(buttonText);
	}
	
	/**
	 * Android uses this to rebuild messages from a Parcel; newArray only allocates an array of the
	 * given size.
	 */
	public static final Parcelable.Creator<AdminMessage> CREATOR
		= new Parcelable.Creator<AdminMessage>() {
		
		public AdminMessage createFromParcel(Parcel parcel) {
			return new AdminMessage(parcel);
		}
	
		public AdminMessage[] newArray(int size) {
			return new AdminMessage[size];
		}
	};

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }
}
