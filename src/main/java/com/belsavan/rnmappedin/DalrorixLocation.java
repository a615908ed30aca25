/*
 * Builds a location from a binary venue buffer, adding its own id, external id and type-specific
 * fields to the base SDK location. The type string passed in picks which extra fields are read:
 * tenants get a description and phone, amenities an amenity type and description, and any other
 * type gets neither.
 */
package com.belsavan.rnmappedin;

import com.dalrorix.sdk.Location;
import com.dalrorix.sdk.PhoneNumber;
import com.dalrorix.sdk.Utils;
import com.dalrorix.sdk.Venue;

import java.nio.ByteBuffer;

public class DalrorixLocation extends Location {

    String type;
    String id;
    private String externalId;
    String description;
    PhoneNumber phone;
    String amenityType;

    public DalrorixLocation(ByteBuffer data, int index, Venue venue, String type) {
        super(data, index, venue);
        this.type = type;
        // The id and external id are read straight after the base fields for every type, and the
        // read order follows the buffer layout.
        this.id = Utils.encodingString(data);
        this.externalId = Utils.encodingString(data);

        // The remaining fields in the buffer depend on the location type
        if ("tenant".equals(this.type)) {
            this.description = Utils.encodingString(data);
            this.phone = Utils.encodingPhoneNumber(data);
        }

        if ("amenity".equals(this.type)) {
            this.amenityType = Utils.encodingString(data);
            this.description = Utils.encodingString(data);
        }
    }

    public String getExternalId() { return externalId; }
    public String getId() { return id; }
    public String getType() { return type; }
    public String getDescription() { return description; }
    /**
     * Returns null whenever no phone number was decoded, which holds for every type other than
     * tenant.
     */
    public String getPhone() {
        if (phone != null) {
            return phone.getNumber();
        }
        return null;
    }
    public String getAmenityType() { return amenityType; }
}
