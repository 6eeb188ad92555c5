/*
 * A mutable bean with no constructor logic. Its fields start at 0 or null and are set one by one
 * before the record is passed to PPYSocial.sendChallenge.
 */
package com.jalvedex.social;

/**
 * A challenge sent to another user: the challenge definition, the receiver, a message and a
 * payload, text (type 0) or binary.
 */
public class PPYSocialChallengeRecord {
	private int challengeDefinitionID;
	private int receiverUserID;
	private String message;
	/**
	 * Defaults to 0, the text type, so a record whose setPayloadType is never called counts as
	 * text.
	 */
	private int payloadType;
	private String payload;
	/**
	 * The setter and getter store and return the caller's array itself without copying it, so
	 * later changes to that array show through.
	 */
	private byte[] payloadBinary;

	public int getChallengeDefinitionID() {
		return challengeDefinitionID;
	}

	public void setChallengeDefinitionID(int challengeDefinitionID) {
		this.challengeDefinitionID = challengeDefinitionID;
	}

	public int getReceiverUserID() {
		return receiverUserID;
	}

	public void setReceiverUserID(int receiverUserID) {
		this.receiverUserID = receiverUserID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public byte[] getPayloadBinary() {
		return payloadBinary;
	}

	public void setPayloadBinary(byte[] payloadBinary) {
		this.payloadBinary = payloadBinary;
	}
}
