/*
 * Empty base type; ContactsData extends it and adds all members.
 */
package com.dorbevan.carrobot.model;

public class BaseModel {
}
