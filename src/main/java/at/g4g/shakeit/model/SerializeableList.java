package at.g4g.shakeit.model;

import at.g4g.shakeit.interfaces.classes.ISerializeableList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * ArrayList implementation of the ISerializeableList interface.
 */
public class SerializeableList<T extends Serializable> extends ArrayList<T> implements ISerializeableList<T> {
}
