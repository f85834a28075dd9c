package at.g4g.shakeit.interfaces.classes;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for List which can be passed via REST api.
 * 
 * @param <T>
 */
public interface ISerializeableList<T extends Serializable> extends Serializable, List<T> {

}
