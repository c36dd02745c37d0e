package com.pelbevik.android.common.rest.model;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pelbevik.android.common.enumeration.ActionType;

public class Parcel implements Parcelable {
	
	/**
	 * Each destination carries a numeric code in mValue; UNDEFINED is -1.
	 */
	public static enum Destination {
		
		UNDEFINED(-1),
		MAILBOX(0),
		CENTRAL_DELIVERY_POINT(1),
		CARRIER_DROP_POINT(2);
		
		public int mValue;
		
		private Destination(int value) {
			mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
	}
	
	// Identifiant unique
	@SerializedName("Id")
	private long id;

	// Première ligne de l'adresse
	@SerializedName("Address1")
	private String address1;

	// Deuxième ligne de l'adresse
	@SerializedName("Address2")
	private String address2;

	// Troisième ligne de l'adresse
	@SerializedName("Address3")
	private String address3;

	// Pays 
	@SerializedName("Country")
	private String country;

	// Identifiant unique de la boîte aux lettres dans laquelle le colis est déposé
	@SerializedName("MailboxId")
	private Long mailboxid;

	// Identifiant lisible de la boîte aux lettres dans laquelle le colis est déposé
	@SerializedName("MailboxNo")
	private String mailboxno;

	// Nom du destinataire
	@SerializedName("Name")
	private String name;

	// Photo du colis
	@SerializedName("Photo")
	private String photo;

	// Code-Barre du colis
	@SerializedName("Scan")
	private String scanId;

	// Valeur du code barre du colis
	@SerializedName("ScanValue")
	private String scanValue;

	// Identifiant unique du point de reception du colis
	@SerializedName("TransitPointId")
	private Long transitPointId;

	// Nom interne du point de réception du colis
	@SerializedName("TransitPointName")
	private String transitPointName;

    // Type d'un colis, choix entre recevoir et envoyer
	@SerializedName("Type")
    private String _type;

    // On maintient à jour dans ce champ le statut du colis de type "en cours de processing WS"
    public boolean _isProcessing = false;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the address1
	 */
	public String getAddress1() {
		// Address, country, name and photo getters return an empty string for null; the mailbox,
		// scan and transit point getters return null as is.
		if (address1 != null) {
			return address1;
		}
		return "";
	}

	/**
	 * @param address1 the address1 to set
	 */
	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	/**
	 * @return the address2
	 */
	public String getAddress2() {
		if (address2 != null) {
			return address2;
		}
		return "";
	}

	/**
	 * @param address2 the address2 to set
	 */
	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	/**
	 * @return the address3
	 */
	public String getAddress3() {
		if (address3 != null) {
			return address3;
		}
		return "";
	}

	/**
	 * @param address3 the address3 to set
	 */
	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		if (country != null) {
			return country;
		}
		return "";
	}

	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * @return the mailboxid
	 */
	public Long getMailboxId() {
		// May be null, so unboxing it needs a null check first.
		return mailboxid;
	}

	/**
	 * @param mailboxid the mailboxid to set
	 */
	public void setMailboxId(Long mailboxid) {
		this.mailboxid = mailboxid;
	}

	/**
	 * @return the mailboxno
	 */
	public String getMailboxNo() {
		return mailboxno;
	}

	/**
	 * @param mailboxno the mailboxno to set
	 */
	public void setMailboxNo(String mailboxno) {
		this.mailboxno = mailboxno;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		if (name != null) {
			return name;
		}
		return "";
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the photo
	 */
	public String getPhoto() {
		if (photo != null) {
			return photo;
		}
		return "";
	}

	/**
	 * @param photo the photo to set
	 */
	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * @return the scanId
	 */
	public String getScanId() {
		return scanId;
	}

	/**
	 * @param scanId the scanId to set
	 */
	public void setScanId(String scanId) {
		this.scanId = scanId;
	}

	/**
	 * @return the scanValue
	 */
	public String getScanValue() {
		return scanValue;
	}

	/**
	 * @param scanValue the scanValue to set
	 */
	public void setScanValue(String scanValue) {
		this.scanValue = scanValue;
	}

	/**
	 * @return the transitPointId
	 */
	public Long getTransitPointId() {
		return transitPointId;
	}

	/**
	 * @param transitPointId the transitPointId to set
	 */
	public void setTransitPointId(Long transitPointId) {
		this.transitPointId = transitPointId;
	}

	/**
	 * @return the transitPointName
	 */
	public String getTransitPointName() {
		return transitPointName;
	}

	/**
	 * @param transitPointName the transitPointName to set
	 */
	public void setTransitPointName(String transitPointName) {
		this.transitPointName = transitPointName;
	}

    public ActionType getActionType() {

        // A missing type maps to UNDEFINED without calling ActionType.from.
        return _type == null ? ActionType.UNDEFINED : ActionType.from(_type);
    }

    public void setActionType(ActionType type) {

        // Stores the enum's toString form; a null type throws NullPointerException.
        _type = type.toString();
    }

	/**
	 * A transit point wins over a mailbox: id 10 gives CENTRAL_DELIVERY_POINT and 7 gives
	 * CARRIER_DROP_POINT. With no transit point, mailboxId 3 gives MAILBOX and 0 or null gives
	 * UNDEFINED.
	 */
	public Destination getDestinationType()
	{
		Destination d = Destination.UNDEFINED;
		
		if(getTransitPointId() != null)
		{
			d = Destination.CARRIER_DROP_POINT;

			if(getTransitPointId().longValue() == 10) // id du point CENTRAL_DELIVERY_POINT
			{
				d = Destination.CENTRAL_DELIVERY_POINT;
			}
		}
		else if(getMailboxId() != null && getMailboxId() > 0) {

			d = Destination.MAILBOX;
		}
		
		return d;
	}

    /**
     * Mailbox id for MAILBOX, otherwise the transit point id, which is null when the type is
     * UNDEFINED.
     */
    public Long getDestinationId() {

        Long id;

        if (getDestinationType() == Destination.MAILBOX) {
            id = getMailboxId();
        } else {
            id = getTransitPointId();
        }

        return id;
    }

    public Parcel() {
    }

    // Parcelable: every field, in this order, so a list of parcels travels in an Intent or a Bundle.

    private Parcel(android.os.Parcel in) {
        id = in.readLong();
        address1 = in.readString();
        address2 = in.readString();
        address3 = in.readString();
        country = in.readString();
        mailboxid = (Long) in.readValue(Long.class.getClassLoader());
        mailboxno = in.readString();
        name = in.readString();
        photo = in.readString();
        scanId = in.readString();
        scanValue = in.readString();
        transitPointId = (Long) in.readValue(Long.class.getClassLoader());
        transitPointName = in.readString();
        _type = in.readString();
        _isProcessing = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(address3);
        dest.writeString(country);
        dest.writeValue(mailboxid);
        dest.writeString(mailboxno);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeString(scanId);
        dest.writeString(scanValue);
        dest.writeValue(transitPointId);
        dest.writeString(transitPointName);
        dest.writeString(_type);
        dest.writeInt(_isProcessing ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Parcel> CREATOR = new Creator<Parcel>() {
        public Parcel createFromParcel(android.os.Parcel in) {
            return new Parcel(in);
        }

        public Parcel[] newArray(int size) {
            return new Parcel[size];
        }
    };
}
