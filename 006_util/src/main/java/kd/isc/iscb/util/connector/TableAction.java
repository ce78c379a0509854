/*
 * Lists table-level actions whose names start with an underscore; find maps a string to the
 * constant of exactly that case-sensitive name and returns null for anything else.
 */
package kd.isc.iscb.util.connector;

public enum TableAction {
	_DELETE,
	_INSERT,
	_UPDATE,
	_SAVE,
	_UPSERT,
	_ENTITY_SAVE;

	public static TableAction find(String name) {
		// A name without the underscore is rejected early; a null name throws.
		if (!name.startsWith("_")) {
			return null;
		}
        if (name.equals(_SAVE.name())) {
            return _SAVE;
        }
		if (name.equals(_DELETE.name())) {
			return _DELETE;
		}
		if (name.equals(_INSERT.name())) {
			return _INSERT;
		}
		if (name.equals(_UPDATE.name())) {
			return _UPDATE;
		}
		if (name.equals(_UPSERT.name())) {
			return _UPSERT;
		}
		if (name.equals(_ENTITY_SAVE.name())) {
			return _ENTITY_SAVE;
		}
		return null;
	}
}
