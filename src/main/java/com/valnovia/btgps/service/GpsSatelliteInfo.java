package com.valnovia.btgps.service;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * <code>GpsSatellite</code> has no public constructor or setter methods.
 * Put the information in parcelable.
 */
public final class GpsSatelliteInfo implements Parcelable {

    /**
     * Satellite ID
     */
    int prn;

    /**
     * Sort order for this object
     */
    public static Comparator<GpsSatelliteInfo> orderComparator = (o1, o2) -> {
        // Order depends only on the sort key. Satellites with equal keys compare as equal, so a
        // sorted set keeps only one of them.
        Integer key1 = NmeaFormatter.getSortKey(o1);
        Integer key2 = NmeaFormatter.getSortKey(o2);
        return key1.compareTo(key2);
    };

    /**
     * Signal To Noise Ratio
     */
    float snr;

    /**
     * Satellite elevation
     */
    float elevation;

    /**
     * Satellite bearing
     */
    float azimuth;

    /**
     * Carrier frequency in Hz
     */
    float carrierFrequencyHz;

    /**
     * See {@link #getConstellationType()}
     */
    int constellationType;

    /**
     * Validity flag, carried through the parcel.
     */
    boolean valid;

    /**
     * Whether ephemeris data is available.
     */
    boolean hasEphemeris;

    /**
     * Whether almanac data is available.
     */
    boolean hasAlmanac;

    /**
     * Whether the satellite is used in the fix.
     */
    boolean usedInFix;

    /**
     * Whether the carrier frequency is known.
     */
    boolean hasCarrierFrequency;

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the Parcel constructor exactly: five flag bytes, prn, four
        // floats, then constellationType.
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeByte((byte) (hasEphemeris ? 1 : 0));
        dest.writeByte((byte) (hasAlmanac ? 1 : 0));
        dest.writeByte((byte) (usedInFix ? 1 : 0));
        dest.writeByte((byte) (hasCarrierFrequency ? 1 : 0));
        dest.writeInt(prn);
        dest.writeFloat(snr);
        dest.writeFloat(elevation);
        dest.writeFloat(azimuth);
        dest.writeFloat(carrierFrequencyHz);
        dest.writeInt(constellationType);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field has to go at the
     * same position in both, or every later field is misread.
     */
    protected GpsSatelliteInfo(Parcel in) {
        valid = in.readByte() != 0;
        hasEphemeris = in.readByte() != 0;
        hasAlmanac = in.readByte() != 0;
        usedInFix = in.readByte() != 0;
        hasCarrierFrequency = in.readByte() != 0;
        prn = in.readInt();
        snr = in.readFloat();
        elevation = in.readFloat();
        azimuth = in.readFloat();
        carrierFrequencyHz = in.readFloat();
        constellationType = in.readInt();
    }

    public static final Parcelable.Creator<GpsSatelliteInfo> CREATOR = new Parcelable.Creator<GpsSatelliteInfo>() {
        @Override
        public GpsSatelliteInfo createFromParcel(Parcel in) {
            return new GpsSatelliteInfo(in);
        }

        @Override
        public GpsSatelliteInfo[] newArray(int size) {
            return new GpsSatelliteInfo[size];
        }
    };

    /**
     * All flags start false and all measurements start at 0 until set.
     */
    GpsSatelliteInfo(int prn) {
        this.prn = prn;
        this.constellationType = 0;
    }

    /**
     * Copies every field except valid, which keeps this instance's value.
     */
    void copyFrom(GpsSatelliteInfo that) {
        hasEphemeris = that.hasEphemeris();
        hasAlmanac = that.hasAlmanac();
        usedInFix = that.isUsedInFix();
        hasCarrierFrequency = that.hasCarrierFrequency();
        this.prn = that.getPrn();
        this.snr = that.getSnr();
        this.elevation = that.getElevation();
        this.azimuth = that.getAzimuth();
        this.carrierFrequencyHz = that.getCarrierFrequencyHz();
        this.constellationType = that.getConstellationType();
    }

    /**
     * prn and valid are not changed by this update.
     */
    void updateFrom(GpsSatellite that) {
        hasEphemeris = that.hasEphemeris();
        hasAlmanac = that.hasAlmanac();
        usedInFix = that.usedInFix();
        this.snr = that.getSnr();
        this.elevation = that.getElevation();
        this.azimuth = that.getAzimuth();
        // GpsSatellite carries no carrier frequency or constellation type; those are left as they are.
    }

    /**
     * The ID of the associated satellite. This may be a PRN, IMPN, or other
     * unique satellite identifier depending on the satellite constellation.
     *
     * <p>For GPS, the PRN is between 1 and 32. For GLONASS, the ID is between
     * 65 and 96, inclusive.
     */
    public int getPrn() {
        return prn;
    }

    /**
     * The signal to noise ratio of the satellite signal, if known.
     */
    public float getSnr() {
        return snr;
    }

    /**
     * The elevation of the satellite, in degrees.
     *
     * <p> The value is stored as received and is not range checked.
     */
    public float getElevation() {
        return elevation;
    }

    /**
     * The current azimuth of the satellite in degrees.
     *
     * <p> The value is stored as received and is not range checked.
     */
    public float getAzimuth() {
        return azimuth;
    }

    /** If true, then the carrier frequency is known */
    public boolean hasCarrierFrequency() {
        return hasCarrierFrequency;
    }

    /** If true, then ephemeris data has been received */
    public boolean hasEphemeris() {
        return hasEphemeris;
    }

    /** If true, then almanac data has been received */
    public boolean hasAlmanac() {
        return hasAlmanac;
    }

    /**
     * The carrier frequency of the satellite signal in Hz.
     */
    public float getCarrierFrequencyHz() {
        return carrierFrequencyHz;
    }

    /**
     * The constellation type from GnssStatus; 0 for a newly created instance.
     */
    public int getConstellationType() {
        return constellationType;
    }

    /**
     * If true, then the satellite is used in computing the fix.
     */
    public boolean isUsedInFix() {
        return usedInFix;
    }

    /**
     * Returns the constellation identifier defined in
     * {@link GnssStatus GnssStatus.CONSTELLATION*}, derived from the satellite ID.
     */

    public int getConstellation() {
        // The ranges do not overlap, so the order of these checks does not matter.
        if (prn >= 1 && prn <= 32) {
            return GnssStatus.CONSTELLATION_GPS;
        }
        if (prn == 33) {
            return GnssStatus.CONSTELLATION_SBAS;
        }
        if (prn == 39) {
            return GnssStatus.CONSTELLATION_SBAS;
        }
        if (prn >= 40 && prn <= 41) {
            return GnssStatus.CONSTELLATION_SBAS;
        }
        if (prn == 46) {
            return GnssStatus.CONSTELLATION_SBAS;
        }
        if (prn == 48) {
            return GnssStatus.CONSTELLATION_SBAS;
        }
        if (prn == 49) {
            return GnssStatus.CONSTELLATION_SBAS;
        }
        if (prn == 51) {
            return GnssStatus.CONSTELLATION_SBAS;
        }
        if (prn >= 65 && prn <= 96) {
            return GnssStatus.CONSTELLATION_GLONASS;
        }
        if (prn >= 193 && prn <= 200) {
            return GnssStatus.CONSTELLATION_QZSS;
        }
        if (prn >= 201 && prn <= 235) {
            return GnssStatus.CONSTELLATION_BEIDOU;
        }
        if (prn >= 301 && prn <= 336) {
            return GnssStatus.CONSTELLATION_GALILEO;
        }
        // Any other id returns 0, the unknown constellation value. This includes ids between the
        // listed SBAS ids, such as 34 to 38, 42 to 45 and 50.
        return 0;
    }

    public void setHasCarrierFrequency(boolean hasCarrierFrequency) {
        this.hasCarrierFrequency = hasCarrierFrequency;
    }

    public void setHasEphemeris(boolean hasEphemeris) {
        this.hasEphemeris = hasEphemeris;
    }

    public void setHasAlmanac(boolean hasAlmanac) {
        this.hasAlmanac = hasAlmanac;
    }

    public void setUsedInFix(boolean usedInFix) {
        this.usedInFix = usedInFix;
    }

    public void setSnr(float snr) {
        this.snr = snr;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public void setCarrierFrequencyHz(float carrierFrequencyHz) {
        this.carrierFrequencyHz = carrierFrequencyHz;
    }

    public void setConstellationType(int constellationType) {
        this.constellationType = constellationType;
    }
}
