/*
 * Serves GET /metrics, combining the two counts last sampled by MonitorJob with the live size of
 * Commons.fileMap in a BaseResponse.
 */
package cn.rongcloud.logcollection.controller;

import cn.rongcloud.logcollection.ceph.process.Commons;
import cn.rongcloud.logcollection.job.MonitorJob;
import cn.rongcloud.logcollection.pojos.BaseResponse;
import cn.rongcloud.logcollection.pojos.MonitorData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/")
@RestController
public class MonitorController {

    @Autowired
    MonitorJob monitorJob;

    @GetMapping("metrics")
    public BaseResponse<MonitorData> monitor() {
        long total = monitorJob.getTotalCount();
        // Successes counted since MonitorJob's previous five-second sample, not a running total.
        long success = monitorJob.getUploadSuccessCount();
        // Read at request time, while the two other values can be up to five seconds old.
        long queue = Commons.fileMap.size();

        MonitorData data = new MonitorData(total, success, queue);
        return new BaseResponse<>(data);
    }
}
