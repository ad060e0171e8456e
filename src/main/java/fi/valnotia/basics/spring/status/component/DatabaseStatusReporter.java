/*
 * Reports PostgreSQL disk usage per group of tables plus a Total, inside read-only transactions.
 * initialize runs after the EntityManager is injected and maps each JPA entity's table to a group
 * derived from its Java package. getStatus queries per-table sizes from the catalog, sums them per
 * group with unmapped tables under Other, and returns the groups alphabetically followed by Total.
 * Before initialize runs the mapping is empty, and every table would count as Other.
 */
package fi.valnotia.basics.spring.status.component;

import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.persistence.Table;
import jakarta.persistence.metamodel.EntityType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional(readOnly = true)
public class DatabaseStatusReporter implements Reportable {

    private Map<String, String> groupsByTable;

    @PersistenceContext
    private EntityManager em;

    public DatabaseStatusReporter() {
        groupsByTable = Map.of();
    }

    @PostConstruct
    public void initialize() {
        groupsByTable = mapGroupsByTable(em);
    }

    @Override
    public List<ComponentStatus> getStatus() {
        Map<String, Long> tableSizes = fetchTableSizes();
        Map<String, Long> groupSizes = calculateGroupSizes(tableSizes);
        List<ComponentStatus> results = new ArrayList<>(groupSizes.size());
        groupSizes.forEach((g, s) -> results.add(createStatus(g, s)));
        results.add(createStatus("Total", tableSizes.values().stream().mapToLong(v -> v).sum()));
        return results;
    }

    private static ComponentStatus createStatus(String group, long size) {
        return new ComponentStatus("DbTableGroup", group, Collections.singletonMap("Bytes", size));
    }

    private Map<String, Long> fetchTableSizes() {
        // Sums pg_total_relation_size, which includes indexes and TOAST data, over ordinary tables
        // (relkind r) outside system schemas, folding all tables named ht_* into one
        // hibernate_cache row; summing bigint yields numeric, hence the BigDecimal cast below.
        Query query = em.createNativeQuery(
                "SELECT\n" +
                "  regexp_replace(relname, '^ht_.*', 'hibernate_cache') as table_name,\n" +
                "  sum(pg_total_relation_size(C.oid)) as table_size\n" +
                "FROM\n" +
                "  pg_class C LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace)\n" +
                "WHERE\n" +
                "  nspname NOT IN ('pg_catalog', 'information_schema')\n" +
                "AND\n" +
                "  C.relkind = 'r'\n" +
                "AND\n" +
                "  nspname !~ '^pg_toast'\n" +
                "GROUP BY\n" +
                "  regexp_replace(relname, '^ht_.*', 'hibernate_cache')\n" +
                "ORDER BY\n" +
                "  regexp_replace(relname, '^ht_.*', 'hibernate_cache')"
        );
        Map<String, Long> map = new TreeMap<>();
        query.getResultStream().forEach(r -> map.put((String) ((Object[]) r)[0], ((BigDecimal) ((Object[]) r)[1]).longValue()));
        return map;
    }

    private Map<String, Long> calculateGroupSizes(Map<String, Long> tableSizes) {
        Map<String, Long> results = new TreeMap<>();
        // Tables with no entity mapping, such as hibernate_cache, go to Other; merge adds together
        // the sizes of tables that share a group.
        tableSizes.forEach((t, s) -> results.merge(groupsByTable.getOrDefault(t, "Other"), s, (a, b) -> a + b));
        return results;
    }

    private static String capitalize(String string) {
        if (string.isEmpty()) {
            return string;
        }
        // e.g. LOG becomes Log and snowflake becomes Snowflake.
        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    // Groups entity tables by their package name, starting from the package part matching the common table prefix
    private static Map<String, String> mapGroupsByTable(EntityManager em) {
        Map<String, List<String>> tablesByPackage = new HashMap<>();
        for (EntityType<?> entityType : em.getMetamodel().getEntities()) {
            Class<?> javaType = entityType.getJavaType();
            String tableName = getTableName(javaType);
            tablesByPackage
                    .computeIfAbsent(javaType.getPackageName(), k -> new ArrayList<>())
                    .add(tableName);
        }
        Map<String, String> results = new HashMap<>();
        tablesByPackage.forEach((pkg, tables) -> {
            List<String> parts = new ArrayList<>(Arrays.asList(pkg.split("\\.")));
            // A trailing entity segment is dropped, so entities in x.log.entity are grouped under
            // log.
            if (parts.get(parts.size() - 1).equals("entity")) {
                parts.remove(parts.size() - 1);
            }
            // Example: package a.status.log.entity gives parts [a, status, log]; tables
            // log_message and log_statistic both match log at index 2, so the group is Log, while
            // the prefix status on both would give StatusLog. If the prefixes disagree or match
            // nothing, the last segment alone is used.
            int match = findMatchingPart(parts, tables);
            String group;
            if (match == -1) {
                group = capitalize(parts.get(parts.size() - 1));
            } else {
                group = parts
                        .subList(match, parts.size())
                        .stream()
                        .map(DatabaseStatusReporter::capitalize)
                        .collect(Collectors.joining());
            }
            tables.forEach(t -> results.put(t, group));
        });
        return results;
    }

    // Returns the package part index shared by all tables, or -1 if they do not agree
    private static int findMatchingPart(List<String> parts, List<String> tables) {
        int result = -1;
        for (String table : tables) {
            int index = findMatchingPart(parts, table);
            if (result == -1) {
                result = index;
            }
            // The first table sets the candidate index; e.g. indexes 2 and 2 give 2, while 2 and
            // 1, or any -1, give -1.
            if (result != index || index == -1) {
                return -1;
            }
        }
        return result;
    }

    private static int findMatchingPart(List<String> parts, String table) {
        // The prefix is the text before the first underscore, or the whole name if it has none;
        // searching from the last segment backwards makes the deepest matching segment win.
        String prefix = table.split("_")[0];
        for (int i = parts.size() - 1; i >= 0; --i) {
            if (parts.get(i).equals(prefix)) {
                return i;
            }
        }
        return -1;
    }

    private static String getTableName(Class<?> javaType) {
        Table table = javaType.getAnnotation(Table.class);
        if (table != null && !table.name().isEmpty()) {
            return table.name();
        }
        // The fallback splits the simple class name where a lowercase letter meets an uppercase
        // one and joins the lowercased parts with underscores, e.g. MessageLogStatistic gives
        // message_log_statistic, but HTTPLog gives httplog.
        return Arrays
                .stream(javaType.getSimpleName().split("(?<=[a-z])(?=[A-Z])"))
                .map(String::toLowerCase)
                .collect(Collectors.joining("_"));
    }

}
