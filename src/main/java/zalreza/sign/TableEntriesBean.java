package zalreza.sign;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * This class holds the table model for the GUI Tables and the list of all aliases to be used while selecting the aliases from GUI tables. <br>
 * The GUI table model contains information on Common Name, Issuer Name, Serial No and Expiry Date to be displayed, and the list contains alias names.
 */
public class TableEntriesBean {
	/**
	 * The rows match aliases by index. Padding rows come after the last alias and have no alias.
	 */
	private TableModel tableModel;
	private List<String> aliases;
	/**
	 * aliasName and status are only set by the verifyIt overload of Util.getTableEntries.
	 */
	private String aliasName;
	private boolean status;
	
	public String getAliasName() {
		return aliasName;
	}
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	public boolean isStatus() {
		return status;
	}
	public void setStatus(boolean status) {
		this.status = status;
	}
	public List<String> getAliases() {
		return aliases;
	}
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}
	public TableModel getTableModel() {
		return tableModel;
	}
	public void setTableModel(TableModel tableModel) {
		this.tableModel = tableModel;
	}
}
