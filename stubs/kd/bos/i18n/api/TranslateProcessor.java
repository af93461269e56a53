// Stand-in for the platform: the translation hook the platform calls to extract, apply and build texts.
package kd.bos.i18n.api;

import java.util.List;

import kd.bos.i18n.api.model.dto.apply.ApplyFileResult;
import kd.bos.i18n.api.model.dto.apply.ApplyProcessParam;
import kd.bos.i18n.api.model.dto.build.BuildFileResult;
import kd.bos.i18n.api.model.dto.build.BuildProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractFileResult;
import kd.bos.i18n.api.model.dto.extract.ExtractProcessParam;

public interface TranslateProcessor {

    List<ExtractFileResult> extractProcess(ExtractProcessParam param);

    List<ApplyFileResult> applyProcess(ApplyProcessParam param);

    List<BuildFileResult> buildProcess(BuildProcessParam param);
}
