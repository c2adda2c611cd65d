/**
 * An item of the Store Room's catalogue.
 */
public final class EquipmentItem {

	public String name;
	public String description;
	public int cost;

	/** May be bought again once owned */
	public boolean consumable;

	/** Kept in the suitcase (Pet Info > Equipment) */
	public boolean storable;

	/** The suitcase offers "Use" */
	public boolean usable;

	public EquipmentItem(String name, String description, int cost, boolean consumable, boolean storable, boolean usable) {
		this.name = name;
		this.description = description;
		this.cost = cost;
		this.consumable = consumable;
		this.storable = storable;
		this.usable = usable;
	}
}
