package im.ui.view;

/**
 * Group item type of the organization expandable lists.
 */
public class OrganizationItem {
}
