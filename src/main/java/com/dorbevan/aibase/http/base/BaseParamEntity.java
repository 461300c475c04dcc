package com.dorbevan.aibase.http.base;

import com.dorbevan.aibase.http.http.ParamEntity;

/** What a request's param class extends: its fields are the query parameters, its @URLBuilder.Path the address. */
public abstract class BaseParamEntity implements ParamEntity {
}
