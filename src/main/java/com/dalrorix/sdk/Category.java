package com.dalrorix.sdk;

import java.nio.ByteBuffer;

/**
 * This is a tag that adds information about a specific Location. It can also have an image associated.
 *
 */
public class Category {
    final String id;
    private final String name;
    private final int sortOrder;
    private final int color;
    private final ImageSet icon;
    private final ImageSet picture;
    private final int[] parentsIndex;
    final Venue venue;
    private Location[] locations;
    private Category[] parents;
    private Category[] children;
    int locationCount; // for building the local array
    private final int index;
    /**
     * get the Category id.
     *
     * @return id
     */
    public String getID() {
        return id;
    }

    /**
     * get the Category name.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * get the order number of the sort.
     *
     * @return sort order
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * get the Category display color.
     *
     * @return Color
     */
    public int getColor() {
        return color;
    }

    /**
     * get the Category icon image.
     *
     * @return Category icon image
     */
    public ImageSet getIcon() {
        return icon;
    }

    /**
     * get the Category picture.
     *
     * @return Category picture image
     */
    public ImageSet getPicture() {
        return picture;
    }

    /**
     * get the parents Category.
     *
     * @return Categories array
     */
    public synchronized Category[] getParents() {
        // Parents are resolved lazily on first call, since the venue's category array may not be
        // complete while categories are still being read; the cached array is cloned so callers
        // cannot alter it.
        if (parents == null) {
            int len = parentsIndex.length;
            parents = new Category[len];
            for (int i = 0; i < len; i++) {
                parents[i] = venue.categories[parentsIndex[i]];
            }
        }
        return parents.clone();
    }

    /**
     * get the children Category.
     *
     * @return Categories array
     */
    public synchronized Category[] getChildren() {
        if (children == null) {
            // The child count comes from the tallies the constructor adds to
            // venue.categoryChildrenCount, so the scan below stops as soon as that many children
            // are found.
            int childNo = venue.categoryChildrenCount[index];
            children = new Category[childNo];
            if (childNo != 0) {
                int count = 0;
                outerloop:
                for (Category category : venue.categories) {
                    for (int i = 0; i < category.parentsIndex.length; i++) {
                        if (category.parentsIndex[i] == index) {
                            children[count++] = category;
                            if (count == childNo) {
                                break outerloop;
                            }
                        }
                    }
                }
            }
        }
        return children.clone();
    }

    /**
     * get the Locations belongs to the Category.
     *
     * @return locations array
     */
    public synchronized Location[] getLocations() {
        // Locations are collected lazily by scanning every venue location; locationCount must
        // already hold the exact number of matches, or this array is left with null slots or
        // overflows.
        if (locations == null) {
            locations = new Location[locationCount];
            if (locationCount != 0) {
                int count = 0;
                outerloop:
                for (Location location : venue.locations) {
                    for (Category category : location.categories) {
                        if (category.index == index) {
                            locations[count++] = location;
                            if (count == locationCount) {
                                break outerloop;
                            }
                        }
                    }
                }
            }
        }
        return locations.clone();
    }

    public int getIndex() {
        return index;
    }

    public Venue getVenue() { return venue; }

    Category(ByteBuffer byteBuffer, int index, Venue venue) {
        this.index = index;
        this.venue = venue;
        locationCount = 0;
        this.id = Utils.encodingString(byteBuffer);
        this.name = Utils.encodingString(byteBuffer);
        // A 0xff marker byte means a signed short sort order follows; any other byte means no
        // value was stored and the order is 0.
        if ((byteBuffer.get() & 0xff) == 0xff) {
            this.sortOrder = byteBuffer.getShort();
        } else {
            this.sortOrder = 0;
        }
        this.color = Utils.encodingRGBAColor(byteBuffer);
        this.icon = Utils.encodingImageSet(byteBuffer);
        this.picture = Utils.encodingImageSet(byteBuffer);
        // Each parent index is read as a signed short, so indices above 32767 come out negative;
        // every parent also adds one to that parent's child tally for getChildren.
        int parentNumber = byteBuffer.getInt();
        parentsIndex = new int[parentNumber];
        for (int i = 0; i < parentNumber; i++) {
            int parentIndex = byteBuffer.getShort();
            parentsIndex[i] = parentIndex;
            this.venue.categoryChildrenCount[parentIndex]++;
        }
    }
}
