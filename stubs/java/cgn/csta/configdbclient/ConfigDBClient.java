// Stand-in for the configuration database client library (not served by any registry). It keeps
// component types, components and their configuration entries in the SQLite database
// CaUtil.getCoreDbNameAndPath(), whose schema is stubs/core.sql. The name given to the
// constructor is the component that readConfigMap and getComponentId read.
package cgn.csta.configdbclient;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import src.CaUtil;

public class ConfigDBClient {

    private final String name;

    public ConfigDBClient(String name) {
        this.name = name;
    }

    public int getComponentTypeId(String typeName) throws ConfigDBException {
        List<String[]> rows = query("select id_component_type from tbl_component_type where name = ?", typeName);
        if (rows.isEmpty()) {
            throw new ConfigDBException("No component type " + typeName);
        }
        return Integer.parseInt(rows.get(0)[0]);
    }

    public int getComponentId(int componentTypeId) throws ConfigDBException {
        List<String[]> rows = query("select id_component from tbl_component where id_component_type = ? and name = ?",
                componentTypeId, name);
        if (rows.isEmpty()) {
            throw new ConfigDBException("No component " + name + " of type " + componentTypeId);
        }
        return Integer.parseInt(rows.get(0)[0]);
    }

    public Map<String, String> readConfigMap(String typeName) throws ConfigDBException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (ConfigMsg.ConfigurationEntry entry : getAllConfiguration(name, typeName)) {
            map.put(entry.getName(), entry.getValue());
        }
        return map;
    }

    public String readConfig(String key, String typeName, String componentName) throws ConfigDBException {
        return new ConfigDBClient(componentName).readConfigMap(typeName).get(key);
    }

    public ConfigMsg.ComponentEntry getComponent(String typeName, String componentName) throws ConfigDBException {
        List<String[]> rows = query("select c.id_component from tbl_component c join tbl_component_type t"
                + " on c.id_component_type = t.id_component_type where t.name = ? and c.name = ?", typeName, componentName);
        if (rows.isEmpty()) {
            throw new ConfigDBException("No component " + componentName + " of type " + typeName);
        }
        return ConfigMsg.ComponentEntry.newBuilder().setIdComponent(Integer.parseInt(rows.get(0)[0]))
                .setName(componentName).build();
    }

    public List<ConfigMsg.ComponentEntry> getComponents(int componentTypeId) throws ConfigDBException {
        List<ConfigMsg.ComponentEntry> components = new ArrayList<ConfigMsg.ComponentEntry>();
        for (String[] row : query("select id_component, name from tbl_component where id_component_type = ?"
                + " order by id_component", componentTypeId)) {
            components.add(ConfigMsg.ComponentEntry.newBuilder().setIdComponent(Integer.parseInt(row[0])).setName(row[1]).build());
        }
        return components;
    }

    public List<ConfigMsg.ComponentTypeEntry> getComponentTypes() throws ConfigDBException {
        List<ConfigMsg.ComponentTypeEntry> types = new ArrayList<ConfigMsg.ComponentTypeEntry>();
        for (String[] row : query("select id_component_type, name from tbl_component_type order by id_component_type")) {
            types.add(ConfigMsg.ComponentTypeEntry.newBuilder().setIdComponentType(Integer.parseInt(row[0])).setName(row[1]).build());
        }
        return types;
    }

    public boolean addComponent(String componentName, String typeName) throws ConfigDBException {
        return addComponent(componentName, getComponentTypeId(typeName));
    }

    public boolean addComponent(String componentName, int componentTypeId) throws ConfigDBException {
        return update("insert into tbl_component(name, id_component_type) values(?, ?)", componentName, componentTypeId) == 1;
    }

    public boolean deleteComponent(int componentId) throws ConfigDBException {
        update("delete from tbl_config_entry where id_component = ?", componentId);
        return update("delete from tbl_component where id_component = ?", componentId) == 1;
    }

    public List<ConfigMsg.ConfigurationEntry> getAllConfiguration(String componentName, String typeName) throws ConfigDBException {
        return getAllConfiguration(getComponent(typeName, componentName).getIdComponent(), null);
    }

    /** A null id is no filter on it. */
    public List<ConfigMsg.ConfigurationEntry> getAllConfiguration(Integer componentId, Integer componentTypeId) throws ConfigDBException {
        List<ConfigMsg.ConfigurationEntry> entries = new ArrayList<ConfigMsg.ConfigurationEntry>();
        for (String[] row : query("select e.id_config_entry, e.name, e.value, e.flags, e.description from tbl_config_entry e"
                + " join tbl_component c on e.id_component = c.id_component"
                + " where (? is null or c.id_component = ?) and (? is null or c.id_component_type = ?) order by e.id_config_entry",
                componentId, componentId, componentTypeId, componentTypeId)) {
            ConfigMsg.ConfigurationEntry.Builder builder = ConfigMsg.ConfigurationEntry.newBuilder()
                    .setIdConfigEntry(Integer.parseInt(row[0])).setName(row[1]).setValue(row[2] == null ? "" : row[2])
                    .setFlags(Integer.parseInt(row[3]));
            if (row[4] != null) {
                builder.setDescription(row[4]);
            }
            entries.add(builder.build());
        }
        return entries;
    }

    /**
     * Adds or updates the given entries by name. SET_MODE_KEEP keeps the component's other entries,
     * SET_MODE_DELETE removes them, so the given entries become its whole configuration.
     */
    public boolean setConfiguration(List<ConfigMsg.ConfigurationEntry> entries, ConfigMsg.SetMode mode, int componentId)
            throws ConfigDBException {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            if (mode == ConfigMsg.SetMode.SET_MODE_DELETE) {
                execute(connection, "delete from tbl_config_entry where id_component = ?", componentId);
            }
            for (ConfigMsg.ConfigurationEntry entry : entries) {
                if (execute(connection, "update tbl_config_entry set value = ?, flags = coalesce(?, flags)"
                        + " where id_component = ? and name = ?", entry.getValue(),
                        entry.hasFlags() ? entry.getFlags() : null, componentId, entry.getName()) == 0) {
                    execute(connection, "insert into tbl_config_entry(id_component, name, value, flags, description)"
                            + " values(?, ?, ?, ?, ?)", componentId, entry.getName(), entry.getValue(), entry.getFlags(),
                            entry.hasDescription() ? entry.getDescription() : null);
                }
            }
            connection.commit();
            return true;
        } catch (SQLException e) {
            throw new ConfigDBException("Configuration of component " + componentId + " not stored", e);
        }
    }

    /** The texts of the given keys in the locale's language. */
    public Map<String, String> getLanguageTextList(List<String> keys, Locale locale) throws ConfigDBException {
        Map<String, String> texts = new HashMap<String, String>();
        for (String key : keys) {
            for (String[] row : query("select text from tbl_language_text where key = ? and language = ?", key,
                    locale.getLanguage())) {
                texts.put(key, row[0]);
            }
        }
        return texts;
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + CaUtil.getCoreDbNameAndPath());
    }

    private static int execute(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static int update(String sql, Object... params) throws ConfigDBException {
        try (Connection connection = connect()) {
            return execute(connection, sql, params);
        } catch (SQLException e) {
            throw new ConfigDBException(sql, e);
        }
    }

    private static List<String[]> query(String sql, Object... params) throws ConfigDBException {
        List<String[]> rows = new ArrayList<String[]>();
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            int columns = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = resultSet.getString(i + 1);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new ConfigDBException(sql, e);
        }
        return rows;
    }
}
