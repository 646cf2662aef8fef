/*
 * Holds an opened list and a search list of Country2 entries, with index lookups and sizes that
 * tolerate a null list, plus a name list built from the search entries.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class AreaList {

    public List<Country2> openedAreaList;

    public List<Country2> searchAreaList;

    /**
     * Inserts a Country2 that carries only the given name at position 0 and shifts the others
     * down. Does nothing while searchAreaList is null.
     */
    public void addSearchHead(String str) {
        if (searchAreaList != null) {
            Country2 c = new Country2();
            c.setCountryName(str);
            searchAreaList.add(0,c);
        }
    }

    public Country2 get(int index) {
        // Returns null for a null list or for an index at or past the end. A negative index still
        // reaches List.get, which throws IndexOutOfBoundsException.
        if (openedAreaList != null && index < openedAreaList.size())
            return openedAreaList.get(index);
        else
            return null;
    }

    public List<Country2> getCountryList() {
        return searchAreaList;
    }

    public List<Country2> getGalleryList() {
        return openedAreaList;
    }

    public Country2 getSearch(int index) {
        if (searchAreaList != null && index < searchAreaList.size())
            return searchAreaList.get(index);
        else
            return null;
    }

    /**
     * Names come back in list order. A null searchAreaList gives null, not an empty list.
     */
    public List<String> getSearchTitle() {

        if (searchAreaList == null) {
            return null;
        }

        List<String> result = new ArrayList<>(searchAreaList.size());
        for (Country2 c : searchAreaList) {
            result.add(c.getCountryName());
        }

        return result;
    }

    public int size() {
        if (openedAreaList == null)
            return 0;
        else
            return openedAreaList.size();
    }

    public int sizeSearch() {
        if (searchAreaList == null)
            return 0;
        else
            return searchAreaList.size();
    }

    @Override
    public String toString() {
        // A null list is reported as -1 so it differs from an empty one, e.g.
        // app.model.AreaList{open=-1,search=0}.
        return String.format("%s{open=%d,search=%d}",AreaList.class.getCanonicalName(),openedAreaList == null ? -1 : openedAreaList.size(),searchAreaList == null ? -1 : searchAreaList.size());
    }
}
