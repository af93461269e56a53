// Stand-in for the platform: the timer service contract that the project's MessageCommonServiceImpl fulfils.
package kd.bos.message.service;

public interface MessageCommonService {

    void handleFailMessages();
}
