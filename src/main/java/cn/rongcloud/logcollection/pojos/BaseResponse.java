/*
 * Wraps a reply payload together with a code that defaults to 200.
 */
package cn.rongcloud.logcollection.pojos;

import lombok.Data;

@Data
public class BaseResponse<T> {
    int code = 200;
    T data;

    public BaseResponse(T data) {
        this.data = data;
    }
}
