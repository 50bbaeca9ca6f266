/*
 * Declares an abstract user database type that adds no members to BaseDatabase.
 */
package com.ralbetro.creator.database;

import unnamed.BaseDatabase;

public abstract class UserDataBase extends BaseDatabase {
}
