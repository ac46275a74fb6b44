package com.alrilor.stubs;

/**
 * A second-generation ID card, as a test puts it into the reader stand-in: its text fields as the
 * card holds them (sex as its code "1" or "2", nation as its two-digit code, dates as yyyyMMdd)
 * and its 1024-byte compressed photo, or none.
 */
public final class IdCard {
    public final String name;
    public final String sex;
    public final String nation;
    public final String birthday;
    public final String address;
    public final String number;
    public final String issuer;
    public final String validFrom;
    public final String validTo;
    public final byte[] photo;

    public IdCard(String name, String sex, String nation, String birthday, String address, String number,
            String issuer, String validFrom, String validTo, byte[] photo) {
        this.name = name;
        this.sex = sex;
        this.nation = nation;
        this.birthday = birthday;
        this.address = address;
        this.number = number;
        this.issuer = issuer;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.photo = photo;
    }
}
