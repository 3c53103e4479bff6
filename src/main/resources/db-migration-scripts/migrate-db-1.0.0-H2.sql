# Migration to 1.0.0 on H2 (DatabaseMigration runs migrate-db-<version>-<database.databasetype>.sql
# for every version above the one in the version table, in version order).
# 1.0.0 is the first version: its schema is made from the entities (DBCreate, /admin/createdb),
# so there is nothing to migrate. A later version adds its statements in a file of its own.
