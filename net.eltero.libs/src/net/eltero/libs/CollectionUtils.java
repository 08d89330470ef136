package net.eltero.libs;

import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

    /*************************************************************************
     *
     * Methods for extracting elements of a certain class from a list.
     *
     *************************************************************************/

    /**
     * From a list of Objects, extract all that are of the given class and put them into
     * the list 'result'.
     * @param list The list to extract from.
     * @param clazz The class of which to extract the elements.
     * @param result The list in which the results will be added.
     * @return The same as the result parameter, just for convenience.
     */
    static public <T> List<T> extractFromList(List<T> list, Class clazz, List<T> result)
    {
        // Matches are appended in list order after whatever result already holds. isInstance is
        // false for null, so null elements are never copied, while subclasses of clazz are.
        for(T o : list) {
            if(clazz.isInstance(o)) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * From a list of Objects, extract the first element that is of the given class and return it.
     * If there is none, return null.
     * @param list The list to extract from.
     * @param clazz The class of which to extract the elements.
     * @return The first element that matches the requested class or null if none has been found.
     */
    static public Object extractFromList(List list, Class clazz)
    {
        // Stops at the first instance of clazz. Null elements never match, so a null return always
        // means no match.
        for(Iterator i = list.iterator() ; i.hasNext() ; ) {
            Object o = i.next();
            if(clazz.isInstance(o)) {
                return o;
            }
        }
        return null;
    }
}
